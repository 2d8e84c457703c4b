/*
 * Connects the file browser to the cloud storage service: it tracks folder navigation, merges
 * cloud listings with entries already in a per-user cache directory, downloads files and
 * thumbnails into that cache, and opens, uploads and closes edit sessions. Navigation is a stack
 * whose index 0 is treated as the root level, whose index 1 is the active integration, and whose
 * remaining names form the virtual path that mirrors the cache directory layout. Cloud calls
 * answer through listener callbacks. The static helpers LookupKudoItem, UploadReferences and
 * ResolveReferences turn those calls into blocking steps by waiting on a WaitObject that each
 * callback resumes. Open edit sessions are kept in m_FileSessionsMap and also written as JSON to
 * shared preferences. Per-file metadata such as id, owner, availableInCloud and offlineModified is
 * stored as extended attributes on cache paths.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.pelvaria.filebrowser.CFxCloudStorage;
import com.pelvaria.filebrowser.CFxKudoAccountManager;
import com.pelvaria.filebrowser.CFxKudoItem;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CFxAresKudoConnection {
    private	static final String LOG_TAG = "CFxAresKudoConn";
    /**
     * Set through SetOnConnectedListener and called only by FinishConnection.
     */
    OnConnectedListener m_ConnectedListener;
    String m_sLocalHomePath;
    private CFxKudoItem m_DeferredOpen = null;
    Activity m_ParentActivity;
    /**
     * The navigation stack. The top is the current folder and index 1 is the active integration.
     * The names above index 0 give the cache subpath used by GetCurrentFolderVirtualPath and
     * makeDirectories.
     */
    Stack<CFxKudoItem> m_FolderStack;
    /**
     * Left null when the constructor's getInstance calls throw. IsLinked and LinkAccount then
     * return false without touching it.
     */
    private CFxKudoAccountManager m_kudoAcctMgr;
    private CFxCloudStorage m_cloudStorage;

    /**
     * A class rather than an interface, so callers override only onResult. The default
     * implementation ignores the result.
     */
    public static class RequestFolderContentListener {
        public void onResult(List<CFxKudoItem> result) {
            // override me
        }
    }

    public void SetOnConnectedListener(OnConnectedListener ConnectedListener) {
        m_ConnectedListener = ConnectedListener;
    }

    public interface OnConnectedListener {
        abstract public void onConnected(boolean bSuccess);
    }

    /**
     * A TreeMap built without a comparator, so keys are matched through CFxKudoItem's natural
     * ordering, not equals or hashCode. An entry is added only for server edit sessions in
     * requestFileOpen and removed in requestFileClose.
     */
    Map<CFxKudoItem, CFxCloudStorage.CFxKudoFileSession>    m_FileSessionsMap;
    /**
     * Passed to every timed wait.suspend in this class. The file-open branch of UploadReferences
     * calls suspend with no argument instead.
     */
    private final static int timeout = 10000;
    /**
     * Set by the loading dialog's cancel callback and by setResolveReferencesCancelled. While
     * true, ResolveReferences returns false at its start and after each lookup step, and
     * SyncCachedFile's download callback writes nothing and reports null.
     */
    protected boolean m_bLoadingExternalReferencesCancelled = false;
    public CFxAresKudoConnection(CFxFileBrowser parentActivity)
    {
        m_ParentActivity = parentActivity;
        m_FolderStack = new Stack<CFxKudoItem>();
        m_FileSessionsMap = new TreeMap();
        // Both singletons are fetched inside the try block. Any Throwable, not only exceptions, is
        // turned into a long toast shown over the parent activity, and m_kudoAcctMgr is set back
        // to null so the rest of the class sees the connection as unlinked.
        try {
        m_kudoAcctMgr = CFxKudoAccountManager.getInstance();
        m_cloudStorage = CFxCloudStorage.getInstance();
        }
        catch(Throwable t) {
        	t.printStackTrace();
        	String s = String.format("AresKudo connection failed: %s", t.getMessage());
        	Toast.makeText(m_ParentActivity, s,  Toast.LENGTH_LONG).show();
        	m_kudoAcctMgr = null;
        }
    }

    public boolean IsLinked() {
    	if(null == m_kudoAcctMgr)
    		return false;
        return CFxKudoAccountManager.hasLinkedAccount();
    }

	private static String s_sEmail;

    /**
     * Starts linking only when no account is linked yet and a parent activity exists. The service
     * URL comes from resources, and the host id and login token come from the licensing helpers.
     * The return value is the link state read after startLink returns.
     */
    public boolean LinkAccount() {
    	if(null == m_kudoAcctMgr)
    		return false;
        if (!CFxKudoAccountManager.hasLinkedAccount() && m_ParentActivity != null) {
         	m_kudoAcctMgr.startLink(
         		CFxApplication.GetApplication().getResources().getString(R.string.kudo_url),
         		CFxApplication.GetApplication().hostUtils().getHostId(), 
         		LicensingAndroidUtils.getInstance().getLoginToken());
        }
        return  null != m_kudoAcctMgr && CFxKudoAccountManager.hasLinkedAccount();
    }


    /**
     * Forwards the outcome to the registered listener. Does nothing when none has been set.
     */
    public void FinishConnection(boolean bSuccess)
    {
        if (m_ConnectedListener != null) {
            m_ConnectedListener.onConnected(bSuccess);
        }
    }
    
    /**
     * After unlinking, pops until one entry is left. The pop that reaches size 1 also clears
     * m_ActiveIntgrationRootFolder, so navigation restarts at the root level.
     */
    public void Unlink() {
    	m_kudoAcctMgr.unlink();
    	while(m_FolderStack.size() > 1) {
    		PopFolder();
    	}
    }

    /**
     * The fixed root item returned by GetRootFolder. PushFolder refuses to push it on top of a
     * one-entry stack, and LookupKudoItem starts every path walk from it.
     */
    CFxKudoItem 	m_RootFolder = new CFxKudoItem("ARES Kudo Integrations");
    /**
     * Mirrors the stack entry at index 1. It is set in PushFolder and cleared in PopFolder.
     * BuildFlourinePath starts its descent from it.
     */
    CFxKudoItem		m_ActiveIntgrationRootFolder = null;
    

    public CFxKudoItem GetRootFolder() {
        return m_RootFolder;
    }

    public CFxKudoItem GetActiveIntgrationRootFolder() {
        return m_ActiveIntgrationRootFolder;
    }

    /**
     * Pushing onto a one-entry stack makes the new folder the active integration, except for the
     * root item, which is ignored. For example, with [root], pushing A gives [root, A] and makes A
     * active, while pushing root leaves [root] unchanged. On an empty stack anything is pushed and
     * nothing is marked active.
     */
    public void PushFolder(CFxKudoItem folder) {
    	if(m_FolderStack.size() == 1) {
    		if(folder == m_RootFolder)
    			return;
    		m_ActiveIntgrationRootFolder = folder;
    	}
    	m_FolderStack.push(folder);
    }

    /**
     * An empty stack gives null after printing the stack trace. When a pop leaves exactly one
     * entry, the active integration is cleared. For example, [root, A] pops A and active becomes
     * null.
     */
    public CFxKudoItem PopFolder() {
    	CFxKudoItem res;
    	try {
    		res = m_FolderStack.pop();
    	}
        catch (EmptyStackException e){
    		e.printStackTrace();
    		res = null;
    	}
        if(m_FolderStack.size() == 1)
        	m_ActiveIntgrationRootFolder = null;
        return res;
    }

    public CFxKudoItem GetCurrentFolder()
    {
        // Returns the top of the stack, or null when the stack is empty.
        if(m_FolderStack.size() < 1) return null;
        return m_FolderStack.get(m_FolderStack.size() - 1);
    }

    public CFxKudoItem GetBackFolder()
    {
        // Returns the entry just below the top, or null when fewer than two entries exist.
        if(m_FolderStack.size() <= 1) return null;
        return m_FolderStack.get(m_FolderStack.size() - 2);
    }
    
    /**
     * Joins the names from index 1 upward with "/", with no leading or trailing slash. For
     * example, [root, A, B] gives "A/B" and [root] gives "". Callers append the result to
     * GetCacheDirForUser, which already ends with a separator.
     */
    public String GetCurrentFolderVirtualPath() {
    	String res = "";
    	for(int i=1; i<m_FolderStack.size(); i++) {
    		CFxKudoItem folder = m_FolderStack.get(i);
    		if(!res.isEmpty())
    			res = res + "/";
    		res = res + folder.name;
    	}
    	return res;
    }

    /**
     * Merges the cache directory at path into localRootFolder. The list is assumed to hold folders
     * before files, each group ordered case-insensitively. Each local entry either marks the cloud
     * entry with the same name and a compatible id as cached, or is inserted as a local-only item
     * at its sorted position. A path that is not a directory leaves the list unchanged.
     */
    private void mergeLocalFolder(String path, List<CFxKudoItem> localRootFolder, boolean integrationsRoot) {
        File dir = new File(path);

        if(!dir.isDirectory()) return;
        CFxFileAttributes attrsget = CFxFileAttributes.getInstance();
        File[] content = dir.listFiles();
        for(File localFile : content) {
            final String lName = localFile.getName();
            // A missing id attribute becomes "", which the checks below treat as matching any
            // cloud entry with the same exact name.
            String id = attrsget.getxattr(localFile.getAbsolutePath(), "id");
            if(id == null) id = "";
            if(localFile.isDirectory()) {
                String dirPath = localFile.getAbsolutePath();
                boolean bPositioned = false;
                // The scan passes folders whose names sort before lName. File entries skip the
                // folder block and fall straight through to the insert, so a local-only folder is
                // placed before the first file.
                for(int n = 0; n < localRootFolder.size(); n++) {
                    CFxKudoItem cloudFolder = localRootFolder.get(n);
                    // folders are placed before the first file entry
                    if(!cloudFolder.isFile) {
                        // Equal names ignoring case are then compared exactly. For example, with
                        // cloud "Docs" and local "docs", compareTo gives -32, so the scan
                        // continues. With cloud "docs" and local "Docs", it gives 32, so the local
                        // folder is inserted before it.
                        int nDiff = cloudFolder.name.compareToIgnoreCase(lName);
                        if(nDiff < 0) continue;
                        if(nDiff == 0) {
                            nDiff = cloudFolder.name.compareTo(lName);
                            // An exact name match with an unknown or equal id marks the cloud
                            // folder as cached. The id is stored on the directory when none was
                            // recorded. The availableInCloud attribute is removed, because the
                            // folder appears in the listing.
                            if(nDiff == 0 && (id.isEmpty() || id.compareTo(cloudFolder.id) == 0)) {
                                cloudFolder.isAvailableInCache = true;
                                if(id.isEmpty()) {
                                    attrsget.setxattr(dirPath, "id", cloudFolder.id);
                                }
                                attrsget.removexattr(dirPath, "availableInCloud");
                                bPositioned = true;
                                break;
                            } else if(nDiff <= 0) continue;
                        }
                    }
                    // Reached when the entry at n sorts after lName or is a file, so the
                    // local-only folder takes index n and shifts that entry back.
                    CFxKudoItem newFolder = new CFxKudoItem(lName);
                    newFolder.isAvailableInCache = true;
                    newFolder.isIntegration = integrationsRoot;
                    newFolder.isFile = false;
                    newFolder.id = id;
                    // Offline, the cloud flag is restored from the attribute saved earlier. Online
                    // it keeps the value CFxKudoItem was constructed with.
                    if(!LicensingAndroidUtils.isNetworkAvailable())
                        newFolder.isAvailableInCloud = "true".equals(attrsget.getxattr(localFile.getAbsolutePath(), "availableInCloud"));
                    localRootFolder.add(n, newFolder);
                    bPositioned = true;
                    // Records on the directory that no listing entry matched it. This write comes
                    // after the offline read above, so that read still sees the previous value.
                    attrsget.setxattr(dirPath, "availableInCloud", "false");
                    break;
                }
                // Every entry sorted before lName, so the folder is appended at the end.
                if(!bPositioned)
                {
                    CFxKudoItem newFolder = new CFxKudoItem(lName);
                    newFolder.isAvailableInCache = true;
                    newFolder.isIntegration = integrationsRoot;
                    newFolder.isFile = false;
                    newFolder.id = id;
                    if(!LicensingAndroidUtils.isNetworkAvailable())
                        newFolder.isAvailableInCloud = "true".equals(attrsget.getxattr(localFile.getAbsolutePath(), "availableInCloud"));
                    localRootFolder.add(newFolder);
                    attrsget.setxattr(dirPath, "availableInCloud", "false");
                }
            }
            else {
                // Only Drawing, Image, Pdf and Other files are merged. Files of any other type
                // returned by the browser's provider are skipped.
                switch(CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(localFile.getName()))
                {
                    case Drawing:
                    case Image:
                    case Pdf:
                    case Other:
                        break;
                    default:
                        continue;
                }
                boolean bPositioned = false;
                for(int n = 0; n < localRootFolder.size(); n++) {
                    CFxKudoItem cloudFile = localRootFolder.get(n);
                    if(!cloudFile.isFile) continue;
                    int nDiff = cloudFile.name.compareToIgnoreCase(lName);
                    if(nDiff < 0) continue;
                    if(nDiff == 0) {
                        // An exact name match with an unknown or equal id is treated as the same
                        // file.
                        if(lName.equals(cloudFile.name) && (id.isEmpty() || id.compareTo(cloudFile.id) == 0)) {
                            cloudFile.isAvailableInCache = true;
                            // A newer local copy overrides the listed date and size. For example,
                            // a length of 2048 yields size "2048 B" and sizeValue 2048.
                            if(cloudFile.modificationDate < localFile.lastModified()){
                                cloudFile.modificationDate = localFile.lastModified();
                                cloudFile.size = localFile.length() + " B";
                                cloudFile.sizeValue = localFile.length();
                            }
                            else if(cloudFile.modificationDate/1000 > localFile.lastModified()/1000) {
                                if(!"true".equals(attrsget.getxattr(localFile.getAbsolutePath(), "offlineModified"))) {
                                    Log.v(LOG_TAG, "Deleting local file because remote file has been modified");
                                    Log.v(LOG_TAG, CFxKudoItem.millisToIso8601(cloudFile.modificationDate) + " > " + CFxKudoItem.millisToIso8601(localFile.lastModified()));
                                    localFile.delete();
                                    cloudFile.isAvailableInCache = false;
                                }
                            }
                            // The id is written only when it was unknown. The owner is refreshed
                            // from the cloud entry on every match.
                            if(id.isEmpty()) attrsget.setxattr(localFile.getAbsolutePath(), "id", cloudFile.id);
                            attrsget.setxattr(localFile.getAbsolutePath(), "owner", cloudFile.owner);
                            bPositioned = true;
                            break;
                        }
                        else if(cloudFile.name.compareTo(lName) <= 0) continue;
                    }
                    // A local-only file takes its size and date from the file system and its owner
                    // from the stored attribute.
                    CFxKudoItem newFile = new CFxKudoItem(lName);
                    newFile.isAvailableInCache = true;
                    newFile.isFile = true;
                    newFile.id = id;
                    newFile.size = localFile.length() + " B";
                    newFile.sizeValue = localFile.length();
                    newFile.modificationDate = localFile.lastModified();
                    newFile.owner = attrsget.getxattr(localFile.getAbsolutePath(), "owner");
                    if(!LicensingAndroidUtils.isNetworkAvailable())
                        newFile.isAvailableInCloud = "true".equals(attrsget.getxattr(localFile.getAbsolutePath(), "availableInCloud"));
                    localRootFolder.add(n, newFile);
                    bPositioned = true;
                    break;
                }
                if(!bPositioned)
                {
                    CFxKudoItem newFile = new CFxKudoItem(lName);
                    newFile.isAvailableInCache = true;
                    newFile.isFile = true;
                    newFile.id = id;
                    newFile.size = localFile.length() + " B";
                    newFile.sizeValue = localFile.length();
                    newFile.modificationDate = localFile.lastModified();
                    newFile.owner = attrsget.getxattr(localFile.getAbsolutePath(), "owner");
                    if(!LicensingAndroidUtils.isNetworkAvailable())
                        newFile.isAvailableInCloud = "true".equals(attrsget.getxattr(localFile.getAbsolutePath(), "availableInCloud"));
                    localRootFolder.add(newFile);
                }
            }
        }
    }

    // folder list from cache
    public void ListIntegrationsFromCache(List<CFxKudoItem> localRootFolder) {
    	// The cache root holds one directory per integration, so it is merged with
    	// integrationsRoot set to true.
    	mergeLocalFolder(GetCacheDirForUser(), localRootFolder, true);
    	// post process
        final CFxFileAttributes attrsget = CFxFileAttributes.getInstance();
    	// Walks backward so that removing files does not shift entries not yet visited. Only
    	// folders remain as integrations.
    	for(int nIntegration = localRootFolder.size()-1; nIntegration >= 0; nIntegration--) {
    		CFxKudoItem cloudFolder = localRootFolder.get(nIntegration);
    		if(cloudFolder.isFile) {
    			localRootFolder.remove(nIntegration);
    			continue;
    		}
    		cloudFolder.isIntegration = true;
    		// Overrides the true set by mergeLocalFolder for every integration listed from the
    		// cache. The integration type and id are then read back from the attributes stored on
    		// each directory.
    		cloudFolder.isAvailableInCache = false;
    		final String path = GetCacheDirForUser() + cloudFolder.name;
    		cloudFolder.integrationType = attrsget.getxattr(path, "integrationType");
    		String id = attrsget.getxattr(path, "id");
    		if(id != null) cloudFolder.id = id;
    		// Drops everything from the first " - " and adds ".png". For example, "Drive - Team"
    		// becomes "Drive.png", and a name without " - " simply gains ".png".
    		final String iconPath = GetCacheDirForUser() + cloudFolder.name.replaceFirst(" - .*", ".png");
    		File localFile = new File(iconPath);
    		if(localFile.exists()) {
    			try {
    				// The whole icon is read into a buffer sized from the file length. A short
    				// read is only logged and the full buffer is still decoded. Any exception is
    				// logged and leaves the icon unset.
    				byte[] localBytes = new byte[(int)localFile.length()];
    		        FileInputStream fis = new FileInputStream(localFile);
    		        int len = fis.read(localBytes);
    		        if(len != localBytes.length) Log.e(LOG_TAG, "unexpected icon length");
    		        fis.close();
    		        cloudFolder.icon = BitmapFactory.decodeByteArray(localBytes, 0, localBytes.length);
    			} catch (Exception e) {
    				Log.e(LOG_TAG, "cannot read icon file \"" + iconPath + "\"", e);
    			}
    		}
    	}
    }
    

    /**
     * Answers through onFolderContentListener along one of four paths. Offline, it answers
     * synchronously from the cache: the integration list when folder_ has an empty id, otherwise
     * the directory named by the current stack path. Online, an empty id requests the
     * integrations, an integration folder requests its content merged with its cache directory,
     * and any other folder requests content merged with the current stack path. The local merge
     * path comes from the navigation stack, not from folder_, so callers keep the stack in step
     * with folder_.
     */
    public void RequestFolderContent(final CFxKudoItem folder_, final RequestFolderContentListener onFolderContentListener) throws JSONException {
        final List<CFxKudoItem> folders = new ArrayList<CFxKudoItem>();
        if(!LicensingAndroidUtils.isNetworkAvailable()) {
        	// A null folder_ goes to the else branch and lists the current stack path.
        	if(folder_ != null && folder_.id.isEmpty()) ListIntegrationsFromCache(folders);
        	else mergeLocalFolder(GetCacheDirForUser() + GetCurrentFolderVirtualPath(), folders, false);
            onFolderContentListener.onResult(folders);
        }
        else if(folder_.id.isEmpty())
        	CFxCloudStorage.getInstance().requestIntegrations(
        		new CFxCloudStorage.OnFolderContentListener() {
                    @Override
                    public void onResult(boolean bSuccess, List<CFxKudoItem> integrations) {
                    	// On success the user's cache directory is created so that later downloads
                    	// can be written under it. The integration list is passed on unmerged.
                    	if(bSuccess) {
	    					File dirOAMo = new File(GetCacheDirForUser());
	    	                dirOAMo.mkdirs();
                    	}
                        onFolderContentListener.onResult(integrations);
                    }
        		});
        else if(folder_.isIntegration) {
            // Analytics are logged once for each integration content request.
            CFxApplication.GetApplication().GetAnalytics().logContent("Accessing Storage", "Storage", "ARES Kudo");
            CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Access Storage");
            CFxCloudStorage.getInstance().requestIntegrationContent(folder_, new CFxCloudStorage.OnFolderContentListener() {
                @Override
                public void onResult(boolean bSuccess, List<CFxKudoItem> files) {
                    // A missing result becomes an empty list, so a failed request still shows the
                    // entries that are cached locally.
                    if(files == null)
                		files = new LinkedList();
                	mergeLocalFolder(GetCacheDirForUser() + folder_.name, files, false);
                    onFolderContentListener.onResult(files);
                }
            });
        }
        else
        	CFxCloudStorage.getInstance().requestFolderContent(folder_, new CFxCloudStorage.OnFolderContentListener() {
                @Override
                public void onResult(boolean bSuccess, List<CFxKudoItem> files) {
                    if(files == null) files = new ArrayList<CFxKudoItem>();
                	mergeLocalFolder(GetCacheDirForUser() + GetCurrentFolderVirtualPath(), files, false);
                    onFolderContentListener.onResult(files);
                }
        	});
    }

    /**
     * Creates the missing cache directories for the stack levels up to nFolder, working from the
     * top level down to the nearest existing directory. It returns that directory's
     * availableInCloud attribute, or "true" at level 0. Each new directory gets the id of the
     * stack entry at its level and inherits that value. For example, with stack [root, A, B],
     * dirPath cache+"A/B" and nFolder 2, an existing A returns its attribute, and B is created
     * with B's id and A's value. dirPath is assumed to be nFolder levels below the cache
     * directory.
     */
    private String makeDirectories(int nFolder, String dirPath)
    {
    	if(nFolder == 0) return "true";
		CFxFileAttributes attrsget = CFxFileAttributes.getInstance();
    	File dir = new File(dirPath);
    	if(dir.exists()) return attrsget.getxattr(dirPath, "availableInCloud");
    	// The pattern strips the last path component and any trailing slashes. For example,
    	// "/c/A/B/" becomes "/c/A".
    	String parentAvailableInCloud = makeDirectories(nFolder-1, dirPath.replaceFirst("/+[^/]+/*$", ""));
    	if(!dir.mkdir()) Log.e(LOG_TAG, "cannot make directory " + dirPath);
        attrsget.setxattr(dirPath, "id", m_FolderStack.get(nFolder).id);
        attrsget.setxattr(dirPath, "availableInCloud", parentAvailableInCloud);
    	return parentAvailableInCloud;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix check. The separator
     * suffix requires the target to lie strictly below the cache directory, so the directory
     * itself fails. Any IOException counts as outside.
     */
    private static boolean isInsideCacheDir(String path) {
        try {
            String base = new File(GetCacheDirForUser()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The thumbnail is cached as "<id>.THUMB" in the given subdirectory. Offline, it reports the
     * cached path or null. Online, a cached copy newer than the remote date is reused, and any
     * other copy is deleted and downloaded again.
     */
    public void SyncCachedThumbnail(final CFxKudoItem file, final String dirPath, final OnSyncCachedFileListener onSyncCachedFileListener) {
        String sCacheDir = GetCacheDirForUser() + dirPath;
        final String sCacheFileName = sCacheDir + File.separator + file.id + ".THUMB";
        if (!isInsideCacheDir(sCacheFileName)) {
            Log.e(LOG_TAG, "cache path outside of cache directory: \"" + sCacheFileName + "\"");
            onSyncCachedFileListener.onResult(null);
            return;
        }

        File cachedFile = new File(sCacheFileName);
        boolean bFoundInCache = cachedFile.exists();

        if(!LicensingAndroidUtils.isNetworkAvailable()) {
        	onSyncCachedFileListener.onResult(!bFoundInCache ? null : sCacheFileName);
        	return;
        }
        else if (bFoundInCache) {
            // A cached copy at least 1 ms newer than the remote date is kept. For example, remote
            // 1000 and cached 1500 give -500, so it is reused. An equal or later remote date
            // triggers a download.
            long diffInMs = file.modificationDate - cachedFile.lastModified();
            if(diffInMs <= -1) {
                onSyncCachedFileListener.onResult(sCacheFileName);
                return;
            }
            cachedFile.delete();
        }
		// The directory depth comes from the navigation stack, so dirPath is expected to match the
		// current folder path.
		makeDirectories(m_FolderStack.size()-1, sCacheDir);

        CFxCloudStorage.getInstance().requestFileThumbnail(file, new CFxCloudStorage.OnFileContentListener() {
        	@Override
        	public void onResult(boolean download, byte[] file_content) {
		        // After a successful write, the method returns before the listener call below and
		        // only refreshes the browser list. Failed or empty downloads and write errors
		        // report null.
		        if (download && file_content.length > 0) {
		            FileOutputStream output = null;
		            try {
		                 output = new FileOutputStream(sCacheFileName);
		                 output.write(file_content);
		                 CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
		                 return;
		            } catch (Exception e) {
			             Log.e(LOG_TAG, "could not write thumbnail", e);
		            } finally {
		                if (output != null) {
		                    try {
		                        output.close();
		                    } catch (IOException e) { /* Ignore close exception */ }
		                }
		            }
		        }
		        onSyncCachedFileListener.onResult(null);
		    }
        });
    }
    
    /**
     * Returns a local path for file through the listener, either from the cache or after
     * downloading. bCheckIfFileExists skips the reuse of an up-to-date copy. bShowMessage decides
     * whether an id conflict shows a dialog, and whether a file that is not cached is downloaded
     * at all.
     */
    public void SyncCachedFile(final CFxKudoItem file, final String dirPath, boolean bShowMessage, boolean bCheckIfFileExists, final OnSyncCachedFileListener onSyncCachedFileListener) {
        String sCacheDir = GetCacheDirForUser() + dirPath;
        final String sCacheFileName = sCacheDir + "/" + file.name;
        if (!isInsideCacheDir(sCacheFileName)) {
            Log.e(LOG_TAG, "cache path outside of cache directory: \"" + sCacheFileName + "\"");
            onSyncCachedFileListener.onResult(null);
            return;
        }
        
        File cachedFile = new File(sCacheFileName);
        String fileid = CFxFileAttributes.getInstance().getxattr(sCacheFileName, "id");
        // An empty stored id counts as unknown, the same as a missing one.
        if(fileid != null && fileid.isEmpty()) fileid = null;
        if (cachedFile.exists()) {
            long locaModTime = cachedFile.lastModified();
            // Ids are compatible when either side is unknown or both are equal.
            boolean bId = file.id.isEmpty() || fileid == null || file.id.compareTo(fileid) == 0;
            // True when the remote date is not later than the cached copy, counted in whole
            // seconds. For example, remote 10500 ms and local 10000 ms both give 10, so the copy
            // counts as current.
            boolean remoteModified = file.modificationDate/1000 <= locaModTime/1000;
            boolean localModified = bId && "true".equals(CFxFileAttributes.getInstance().getxattr(sCacheFileName, "offlineModified"));
            // A current or offline-edited copy with a compatible id is returned without contacting
            // the server, unless a check was requested.
            if((remoteModified || localModified) && !bCheckIfFileExists && bId) {
                onSyncCachedFileListener.onResult(sCacheFileName);
                return;
            }
            else if(!LicensingAndroidUtils.isNetworkAvailable() || !file.isAvailableInCloud) {
            	onSyncCachedFileListener.onResult(null);
            	return;
            }
            else if(!bId) {
                Log.w(LOG_TAG, "SyncCachedFile about to destroy different file with same name!");
            	if(bShowMessage) {
            		m_ParentActivity.runOnUiThread(new Runnable() {
            			public void run() {
                			new AlertDialog.Builder(m_ParentActivity).setTitle(R.string.conflict).setMessage(R.string.other_file_with_same_name_exists)
                			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                				@Override
                				public void onClick(DialogInterface dialog, int which) {
                					onSyncCachedFileListener.onResult(null);
                				}
                			}).show();
            			}
            		});
            	}
            	else {
                	onSyncCachedFileListener.onResult(null);
            	}
            	return;
            }
            else {
            	// A stale copy is removed together with its attributes and marked uncached. The
            	// code then falls through to download it again.
            	cachedFile.delete();
        		CFxFileAttributes.getInstance().delete(sCacheFileName);
        		file.isAvailableInCache = false;
            	CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
            }
        }
        else if(!LicensingAndroidUtils.isNetworkAvailable() || !file.isAvailableInCloud || !bShowMessage) {
            onSyncCachedFileListener.onResult(null);
        	return;
        }
		makeDirectories(m_FolderStack.size()-1, sCacheDir);

		// Adopts the id stored on the cache path when the item has none, so the content request
		// uses it.
		if(file.id.isEmpty() && fileid != null) {
			file.id = fileid;
		}
		
        CFxCloudStorage.getInstance().requestFileContent(file, new CFxCloudStorage.OnFileContentListener() {
            @Override
            public void onResult(boolean download, byte[] file_content) {
                // Nothing is written when the download failed, the content is null or reference
                // loading was cancelled. Once inside this branch, the cache path is reported even
                // if writing throws, because the exception is only logged.
                if (download && !m_bLoadingExternalReferencesCancelled && file_content != null) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(sCacheFileName);
                        outputStream.write(file_content);
                        outputStream.close();
                        file.isAvailableInCache = true;
                		file.isAvailableInCloud = true;
                		CFxFileAttributes attrsset = CFxFileAttributes.getInstance();
                		// Resets offlineModified and stores the remote date, id and owner on the
                		// new copy. SyncCachedFile, mergeLocalFolder and ExistsInCloud read these
                		// attributes later.
                		attrsset.setxattr(sCacheFileName, "offlineModified", "false");
                		attrsset.setxattr(sCacheFileName, "remoteModification", CFxKudoItem.millisToIso8601(file.modificationDate));
                		attrsset.setxattr(sCacheFileName, "id", new String(file.id));
                		attrsset.setxattr(sCacheFileName, "owner", file.owner);
                        CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();

                        // Setting the file time to the remote date makes the whole-second
                        // comparison above equal on the next call, so the fresh copy is reused
                        // instead of downloaded again.
                        new File(sCacheFileName).setLastModified(file.modificationDate);
                    } catch (Exception ex) {
                        Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    onSyncCachedFileListener.onResult(sCacheFileName);
                }
                else {
                    onSyncCachedFileListener.onResult(null);
                }
            }
        });
    }
    
    /**
     * Reads the user name from the "<package>.LICENSE" preferences. A missing name is logged but
     * still used as "-". The result is "<app cache>/ATX/<user>/" with a trailing separator, so
     * callers append names directly.
     */
    public static String GetCacheDirForUser() {
    	String sUserName = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Activity.MODE_PRIVATE).getString("user", "-");
    	if("-".equals(sUserName))
    		Log.e(LOG_TAG, "Unknown Kudo user name");
        return CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + File.separator + "ATX" + File.separator + sUserName + File.separator;
    }
    
    /**
     * True only for a stored session with the edit flag set. Offline sessions from requestFileOpen
     * are never stored, so they do not count.
     */
    public boolean HasEditFileSession(CFxKudoItem file) {
    	CFxCloudStorage.CFxKudoFileSession session = m_FileSessionsMap.get(file);
    	return session != null && session.m_bEdit;
    }

    public CFxCloudStorage.CFxKudoFileSession GetKudoSession(CFxKudoItem file) {
        return m_FileSessionsMap.get(file);
    }

    /**
     * Reports (false, null) at once when an edit session is already held. Offline, or for a file
     * not in the cloud, it returns an unstored local edit session with an empty session id.
     * Online, a server edit session is stored and persisted. If another edit session was stored
     * while this request was pending, the new one is closed and failure is reported.
     */
    public void requestFileOpen(final CFxKudoItem file, final CFxCloudStorage.OnFileOpenListener onFileOpenListener) {
    	if(HasEditFileSession(file)) {
       		onFileOpenListener.onResult(false, null);
        	return;
    	}
    	if(!LicensingAndroidUtils.isNetworkAvailable() || !file.isAvailableInCloud) {
    		CFxCloudStorage.CFxKudoFileSession offlineSession = CFxCloudStorage.getInstance().new CFxKudoFileSession();
    		offlineSession.m_bEdit = true;
    		offlineSession.m_FileId = file.id;
    		offlineSession.m_SessionnId = "";
    		onFileOpenListener.onResult(true, offlineSession);
    	}
    	else
	        CFxCloudStorage.getInstance().requestFileOpen(file, new CFxCloudStorage.OnFileOpenListener() {
	            @Override
	            public void onResult(boolean bEditSession, CFxCloudStorage.CFxKudoFileSession session) {
	                if (bEditSession) {
	                	if(HasEditFileSession(file)) {
	                		// There is already an open session. I have to kill this session.
		                    CFxCloudStorage.getInstance().requestFileClose(file.id, session.m_SessionnId, new CFxCloudStorage.OnFileCloseListener() {
								@Override
								public void onResult(boolean bSuccess) {
					       		    onFileOpenListener.onResult(false, null);
								}});
		                	return;
	                	}
		        		m_FileSessionsMap.put(file, session);

		                // ****** persist sessions
                	    SharedPreferences settings = CFxApplication.GetApplication().
		                			getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".KUDO", CFxApplication.GetApplication().MODE_PRIVATE);
                	    SharedPreferences.Editor editor = settings.edit();

		                // The persisted value has the form {"files":[{"file_id":...,
		                // "session_id":...}]}.
		                String strFileSessions = settings.getString("FileSessions", "");
		                JSONParser parser = new JSONParser();

		                JSONObject myJSONObject = null;
		                // An empty string skips parsing. Both an empty string and a parse failure
		                // leave myJSONObject null, which replaces the stored value with a
		                // one-entry list.
		                if (strFileSessions.length() > 0){
		                    try {
		                        myJSONObject = (JSONObject) parser.parse(strFileSessions);
		                    } catch (ParseException e) {
		                        e.printStackTrace();
		                    }
		                }
		                if(myJSONObject == null)
		                {
		                    org.json.JSONObject session_info = new org.json.JSONObject();
		                    try {
		                        session_info.put("file_id", file.id);
		                        session_info.put("session_id", session.m_SessionnId);
		                    } catch (JSONException e) {
		                        e.printStackTrace();
		                    }
		                    JSONArray fileIds = new JSONArray();
		                    fileIds.put(session_info);
		                    org.json.JSONObject body = new org.json.JSONObject();
		                    try {
		                        body.put("files", fileIds);
		                    } catch (JSONException e) {
		                        e.printStackTrace();
		                    }
		                    editor.putString("FileSessions", body.toString());
		                    editor.commit();
		                }
		                else{
		                    try {
		                        // The text is parsed again with org.json so that it can be edited.
		                        // An entry with the same file id, compared without case, keeps its
		                        // old session id, and no duplicate is added.
		                        org.json.JSONObject myJSONOldObject = new org.json.JSONObject(strFileSessions);
		                        JSONArray objectList = myJSONOldObject.getJSONArray("files");
		                        boolean bNewSession = true;
		                        for(int i=0;i<objectList.length();i++){
		                            org.json.JSONObject item = (org.json.JSONObject) objectList.get(i);
		                            if(item == null) continue;
		
		                            String item_file_id = item.getString("file_id");
		                            if(item_file_id.compareToIgnoreCase(file.id) == 0) {
		                            	bNewSession = false;
		                            	break;
		                            }
		                        }
		                        if(bNewSession) {
			                        org.json.JSONObject session_info = new org.json.JSONObject();
			                        try {
			                            session_info.put("file_id", file.id);
			                            session_info.put("session_id", session.m_SessionnId);
			                        } catch (JSONException e) {
			                            e.printStackTrace();
			                        }
			                        objectList.put(session_info);
		                        }
		
		                        myJSONOldObject.put("files", objectList);
		                        editor.putString("FileSessions", myJSONOldObject.toString());
		                        editor.commit();
						    } catch (JSONException e) {
						        e.printStackTrace();
						    }
		                }
	                	// ****** persist sessions .
	                }
            		// Reached for both edit and non-edit results. Non-edit sessions are passed
            		// through without being stored or persisted.
            		onFileOpenListener.onResult(bEditSession, session);
	            }
	        });
    }

    /**
     * Does nothing offline or for a file not in the cloud, and in that case keeps any stored
     * session. Otherwise it asks the server to close the session and drops the map entry right
     * after sending the request, without waiting for the reply. The persisted entry is removed
     * only when the close succeeds.
     */
    public void requestFileClose(final CFxKudoItem file) {
    	if(!LicensingAndroidUtils.isNetworkAvailable() || !file.isAvailableInCloud)
    		return;
        CFxCloudStorage.CFxKudoFileSession session = m_FileSessionsMap.get(file);
        if(session == null) return;

        final String fileId = file.id;
        final String SessionnId = session.m_SessionnId;

        CFxCloudStorage.getInstance().requestFileClose(fileId, SessionnId, new CFxCloudStorage.OnFileCloseListener() {
			
			@Override
			public void onResult(boolean bSuccess) {
				// ****** update persisted sessions
			if(bSuccess) {
                SharedPreferences settings = CFxApplication.GetApplication().
	        			getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".KUDO", CFxApplication.GetApplication().MODE_PRIVATE);
        	    SharedPreferences.Editor editor = settings.edit();

	            String strFileSessions = settings.getString("FileSessions", "");
	            JSONParser parser = new JSONParser();

	            JSONObject myJSONObject = null;
	            try {
	            	myJSONObject = (JSONObject) parser.parse(strFileSessions);
	            } catch (ParseException e) {
	                e.printStackTrace();
	            }
	            if(myJSONObject != null)
	            {
	                try {
	                    org.json.JSONObject myJSONOldObject = new org.json.JSONObject(strFileSessions);
	                    JSONArray objectList = myJSONOldObject.getJSONArray("files");
	                    // Rebuilds the list without every entry whose file id matches without
	                    // case, then writes the result back.
	                    JSONArray newList = new JSONArray();
	                    for(int i=0;i<objectList.length();i++){
	                        org.json.JSONObject item = (org.json.JSONObject) objectList.get(i);
	                        if(item == null) continue;
	                        String item_file_id = item.getString("file_id");
	                        if(item_file_id.compareToIgnoreCase(fileId) == 0) {
	                        	continue;
	                        }
	                        newList.put(item);
	                    }
                        myJSONOldObject.put("files", newList);
                        editor.putString("FileSessions", myJSONOldObject.toString());
                        editor.commit();
	
				    } catch (JSONException e) {
				        e.printStackTrace();
				    }
	            }
			}
			    
			}
		});
        
        m_FileSessionsMap.remove(file);
    }
    
    /**
     * Reads the whole source file into memory, sized by casting its length to int, and passes the
     * bytes to the create request. Errors opening or reading the file are thrown to the caller.
     */
    public void RequestNewFile(String sFileName, CFxKudoItem targetFolder, String sSourcePath, final CFxCloudStorage.OnCreateFileListener onCreateFileListener) throws JSONException, IOException {

        RandomAccessFile f = new RandomAccessFile(sSourcePath, "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();

        CFxCloudStorage.getInstance().requestCreateFile(sFileName, targetFolder, b, onCreateFileListener);
    }

    /**
     * A stored session counts as proof that the file exists in the cloud. Otherwise only an
     * availableInCloud attribute equal to "true" does, so a missing attribute gives false.
     */
    public boolean ExistsInCloud(@NonNull CFxKudoItem file, String localPath) {
    	if(m_FileSessionsMap.get(file) != null) return true;
    	return "true".equals(CFxFileAttributes.getInstance().getxattr(localPath, "availableInCloud"));
    }
    
    public void SyncAreskudoFile(CFxKudoItem file, String localPath, final CFxCloudStorage.OnUpdateFileContentListener onUpdateFileContentListener) throws IOException {

    	// Offline, the upload is reported as 200 at once and the file is flagged offlineModified.
    	// The flag keeps SyncCachedFile and mergeLocalFolder from replacing the local edit with
    	// the remote copy.
    	if(!LicensingAndroidUtils.isNetworkAvailable()) {
        	onUpdateFileContentListener.onResult(200);
			CFxFileAttributes attrsget = CFxFileAttributes.getInstance();
			attrsget.setxattr(localPath, "offlineModified", "true");
        	return;
    	}
        RandomAccessFile f = new RandomAccessFile(localPath, "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();

        file.isAvailableInCache = true;
        // Uses the session stored for file, which is null when none is held.
        CFxCloudStorage.CFxKudoFileSession session = m_FileSessionsMap.get(file);
        CFxCloudStorage.getInstance().updateFileContent(file, session, b, onUpdateFileContentListener);
    }

    public void requestDeleteFile(CFxKudoItem file, final CFxCloudStorage.OnDeleteFileListener onDeleteFileListener) {
    	CFxCloudStorage.getInstance().requestDeleteFile(file, onDeleteFileListener);
    }
 
    public void requestDeleteFolder(CFxKudoItem folder, final CFxCloudStorage.OnDeleteFolderListener onDeleteFolderListener) {
    	CFxCloudStorage.getInstance().requestDeleteFolder(folder, onDeleteFolderListener);
    }

    public void RequestSharedLink(CFxKudoItem file, final CFxCloudStorage.OnSharedLinkListener onSharedLinkListener) {
    	CFxCloudStorage.getInstance().requestSharedLink(file, onSharedLinkListener);
    }
    

    /**
     * Carries results out of the callbacks in LookupKudoItem. bItemFound starts as true so that
     * the first step passes its check. kudoFolder ends as the parent of the last looked-up item,
     * and itemName is the last path component.
     */
    private static class LookupKudoItemHelper {
    	CFxKudoItem kudoItem;
    	String itemName;
    	boolean bItemFound = true;
    	boolean bOpened = false;
    	boolean bUploaded = false;
    	CFxKudoItem kudoFolder;
    };
    
    /**
     * Strips the cache-directory prefix from path, then walks from the root item one component at
     * a time, blocking on each folder request. For example, with cache "/d/ATX/u/" and path
     * "/d/ATX/u/Int/a.pdf", the tokens become ["Int", "a.pdf"] and itemName becomes "a.pdf". It
     * returns false when a component before the last is missing or is a file. Otherwise it returns
     * true, leaving the caller to check bItemFound for the last component.
     */
    private static boolean LookupKudoItem(String path, LookupKudoItemHelper helper) {
    	String cacheDir = GetCacheDirForUser();
    	path = path.replace("//", "/");
        String[] cacheFolderItems1 = cacheDir.split("/");
        String[] fileTokens = path.split("/");
        ArrayList<String> folderTokens = new ArrayList<String>(Arrays.asList(fileTokens));
        if(folderTokens.isEmpty()) return false;
        // Removes leading tokens while they equal the cache path's tokens. It stops at the first
        // difference, so a path outside the cache keeps all its tokens.
        for(String cacheName : cacheFolderItems1) {
        	String t = folderTokens.get(0);
        	if(!t.contentEquals(cacheName)) break;
        	folderTokens.remove(0);
        }
        final CFxAresKudoConnection kudoConn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        final LookupKudoItemHelper resultHelper = helper;
        resultHelper.kudoItem = kudoConn.GetRootFolder();
        resultHelper.itemName = folderTokens.get(folderTokens.size()-1);
        resultHelper.kudoFolder = resultHelper.kudoItem;
        for(final String fn : folderTokens) {
        	final WaitObject wait = new WaitObject();
        	resultHelper.kudoFolder = resultHelper.kudoItem;
        	// Checks the previous step's result before descending. The dialog is dismissed here
        	// because this method is called while a loading dialog is shown.
        	if(!resultHelper.bItemFound || resultHelper.kudoItem.isFile) {
        		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                Log.d(LOG_TAG, (!resultHelper.bItemFound ? "Path component not found: \"" :  "Path component is not a directory: \"") + fn + "\"");
        		return false;
        	}
			try {
				// Reset before each request, so a timeout or a missing name leaves the component
				// marked as not found.
				resultHelper.bItemFound = false;
				kudoConn.RequestFolderContent(resultHelper.kudoItem, new CFxAresKudoConnection.RequestFolderContentListener() {
					@Override
					public void onResult(List<CFxKudoItem> fileList) {
                        for(CFxKudoItem item : fileList) {
                        	if(item.name.contentEquals(fn)) {
                        		resultHelper.bItemFound = true;
                        		resultHelper.kudoItem = item;
                        		break;
                        	}
                        }
                        wait.resume();
					}
				});
				wait.suspend(timeout);
			} catch (JSONException ex) {
	            Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
			}
        }
    	return true;
    }

    /**
     * True only when the whole path resolves and the last item is available in the cloud.
     */
    public boolean LookupCloudFile(String path) {
    	LookupKudoItemHelper resultHelper = new LookupKudoItemHelper();
    	if(!LookupKudoItem(path, resultHelper)) return false;
        return resultHelper.bItemFound && resultHelper.kudoItem.isAvailableInCloud;
    }

    /**
     * Uploads a cached file back to the cloud. A file not found or not in the cloud is created in
     * the parent folder found by the lookup. An existing one is opened for editing, uploaded and
     * closed. On success, offlineModified is cleared and the file time is moved forward. On
     * failure the flag is set so that the local edit is kept.
     */
    public static boolean UploadReferences(String referenceFile) {
    	final CFxAresKudoConnection kudoConn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
    	final LookupKudoItemHelper resultHelper = new LookupKudoItemHelper();
    	if(!LookupKudoItem(referenceFile, resultHelper)) return false;
    	
		Resources res = CFxApplication.GetApplication().getResources();
    	CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(res.getString(R.string.loading_title), res.getString(R.string.uploading), null);
        // try open session for upload
        if (!resultHelper.bItemFound || !resultHelper.kudoItem.isAvailableInCloud) {
			try {
	        	final WaitObject wait = new WaitObject();
	        	kudoConn.RequestNewFile(resultHelper.itemName, resultHelper.kudoFolder, referenceFile, new CFxCloudStorage.OnCreateFileListener() {

                    @Override
                    public void onResult(boolean bSuccess, String url) {
                    	resultHelper.bUploaded = bSuccess;
                    	wait.resume();
                    }
                });
                wait.suspend(timeout);
			} catch (JSONException ex) {
	            Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
	            Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
			}
        } else {
    		final WaitObject wait = new WaitObject();
        	// The edit session is opened, and the upload runs inside its callback. A refused
        	// session resumes the wait at once and leaves bOpened false.
        	kudoConn.requestFileOpen(resultHelper.kudoItem, new CFxCloudStorage.OnFileOpenListener() {
        		@Override
        		public void onResult(boolean bEditSession, CFxCloudStorage.CFxKudoFileSession session) {
        			resultHelper.bOpened = bEditSession;
        			if(bEditSession) {
            			try{
	        				kudoConn.SyncAreskudoFile(resultHelper.kudoItem, referenceFile, new CFxCloudStorage.OnUpdateFileContentListener() {
			        			@Override
			        			public void onResult(int response_code) {
					            	resultHelper.bUploaded = response_code == 200;
					            	wait.resume();
			        			}
	        				});
            			}
	        			catch(IOException ex) {}
        			}
        			else
        				wait.resume();
        		}
        	});
            // This wait has no timeout, unlike the other waits in this class.
            wait.suspend();
            
        	if(!resultHelper.bOpened) {
        		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                Log.d(LOG_TAG, "Cannot open file session: \"" + referenceFile + "\"");
        		return false;
        	}
        }
    	// Only the open-session branch sets bOpened, so a newly created file has no session to
    	// close.
    	if(resultHelper.bOpened) kudoConn.requestFileClose(resultHelper.kudoItem);
		CFxFileAttributes attrsset = CFxFileAttributes.getInstance();
		if(resultHelper.bUploaded) {
		    // The file time is set 1000 ms ahead of now, so SyncCachedFile's whole-second
		    // comparison does not treat the remote date stamped by this upload as newer.
		    new File(referenceFile).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
			attrsset.setxattr(referenceFile, "offlineModified", "false");
	        Log.d(LOG_TAG, "File uploaded: \"" + referenceFile + "\"");
		}
		else {
			attrsset.setxattr(referenceFile, "offlineModified", "true");
	        Log.d(LOG_TAG, "File upload failed: \"" + referenceFile + "\"");
		}
		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
    	return resultHelper.bUploaded;
    }
    
    /**
     * Logs only when the value actually changes. Does nothing while no connection exists.
     */
    public static void setResolveReferencesCancelled(boolean bLoadingExternalReferencesCancelled)
    {
    	final CFxAresKudoConnection kudoConn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
    	
    	if(kudoConn != null && kudoConn.m_bLoadingExternalReferencesCancelled != bLoadingExternalReferencesCancelled) {
    		kudoConn.m_bLoadingExternalReferencesCancelled = bLoadingExternalReferencesCancelled;
    		Log.i(LOG_TAG, bLoadingExternalReferencesCancelled ? "external references are blocked":"external references can now be loaded again");
    	}
    }
    
    public static boolean getResolveReferencesCancelled()
    {
    	final CFxAresKudoConnection kudoConn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
    	return kudoConn != null ? kudoConn.m_bLoadingExternalReferencesCancelled : false;
    }

    /**
     * Static and synchronized on the class, so only one reference is resolved at a time. Finds
     * referenceFile relative to masterFile and downloads it into the cache. It searches, in order:
     * the master's folder, the reference's folder, and a folder derived from splitting on
     * backslashes. It returns true only when a download or cache hit produced a path. It assumes
     * the active integration is the one that holds masterFile.
     */
    synchronized public static boolean ResolveReferences(String referenceFile, String masterFile) {
    	final CFxAresKudoConnection kudoConn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
    	if(kudoConn.m_bLoadingExternalReferencesCancelled) return false;
        final class ResultHelper {
	        boolean bDownloaded = false;
	        CFxKudoItem referencedFile = null;
	        String path = null;
        };
        final ResultHelper resultHelper = new ResultHelper();
        String cacheDir = GetCacheDirForUser();
        String[] cacheFolderItems = cacheDir.split("/");
        String[] fileTokens1 = referenceFile.split("/");
        // Splits on both slash and backslash, so a reference written with Windows separators can
        // still be found.
        String[] fileTokens2 = referenceFile.split("[/\\\\]");
        String[] fileTokens3 = masterFile.split("/");
        ArrayList<String> folderTokens1 = new ArrayList<String>(Arrays.asList(fileTokens1));
        ArrayList<String> folderTokens2 = new ArrayList<String>(Arrays.asList(fileTokens2));
        ArrayList<String> folderTokens3 = new ArrayList<String>(Arrays.asList(fileTokens3));

        Log.d(LOG_TAG, "===== ResolveReferences(referenceFile=\"" + referenceFile + "\", masterPath=\"" + masterFile + "\")");

        final Resources res = CFxApplication.GetApplication().getResources();
    	CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(res.getString(R.string.loading_title), res.getString(R.string.downloading), new CFxLoadingDialog.OnCancelListener() {
			@Override
			public void onCancelled() {
				kudoConn.m_bLoadingExternalReferencesCancelled = true;
                Log.i(LOG_TAG, "cancelling external reference download");
			}
		});
    	
    	try {
	        for (int i = folderTokens1.size()-1; i>= 0; --i) {
				// Removes "." tokens and empty tokens except at index 0, which keeps the leading
				// empty token of an absolute path. For example, "./sub//a.dwg" splits into [".",
				// "sub", "", "a.dwg"] and becomes ["sub", "a.dwg"].
				if (folderTokens1.get(i).equals(".") || folderTokens1.get(i).equals("") && i>0)
					folderTokens1.remove(i);
			}
	        for (int i = folderTokens2.size()-1; i>= 0; --i) {
				if (folderTokens2.get(i).equals("."))
					folderTokens2.remove(i);
			}
	        // A single remaining token means a bare file name, which is looked up in the master's
	        // folder.
	        final boolean bReferencedFileInRoot = folderTokens1.size() == 1;
	
	        // Strips the cache prefix from the master path. Reference tokens are stripped only
	        // when they form a path.
	        for(String cacheFolderName : cacheFolderItems) {
	        	String t = folderTokens3.get(0);
	        	if(!t.contentEquals(cacheFolderName)) break;
	        	folderTokens3.remove(0);
	        }
	        if(!bReferencedFileInRoot) {
		        for(String cacheFolderName : cacheFolderItems) {
		        	String t = folderTokens1.get(0);
		        	if(!t.contentEquals(cacheFolderName)) break;
		        	folderTokens1.remove(0);
		        }
		        for(String cacheFolderName : cacheFolderItems) {
		        	String t = folderTokens2.get(0);
		        	if(!t.contentEquals(cacheFolderName)) break;
		        	folderTokens2.remove(0);
		        }
	        }
	        final String referencedFile = folderTokens1.get(folderTokens1.size()-1);
	        final String referencedFileWindowsStyle = folderTokens2.get(folderTokens2.size()-1);
	        String referencedFileFolder = "";
	        String referencedFileWindowsStyleFolder = "";
	        String masterFileFolder = "";
	        // Drops the master file name and builds the folder string with a "/" before each
	        // token. For example, ["Int", "sub", "m.dwg"] gives "/Int/sub". The first token is
	        // then dropped because BuildFlourinePath starts at the active integration.
	        folderTokens3.remove(folderTokens3.size()-1);
	        for(String cacheFolderName : folderTokens3) {
	        	masterFileFolder = masterFileFolder + "/" + cacheFolderName;
	        }
	        if(!folderTokens3.isEmpty()) folderTokens3.remove(0);
	        final CFxKudoItem masterFolder = kudoConn.BuildFlourinePath(folderTokens3);
	        final CFxKudoItem referenceFolder;
	        final CFxKudoItem windowsStyleReferenceFolder;
	        if(bReferencedFileInRoot) {
	        	referenceFolder = masterFolder;
	        	referencedFileFolder = masterFileFolder;
	        	windowsStyleReferenceFolder = referenceFolder;
	        	referencedFileWindowsStyleFolder = referencedFileFolder;
	        }
	        else {
	            folderTokens1.remove(folderTokens1.size() - 1);
	            for(String cacheFolderName : folderTokens1) {
	            	referencedFileFolder = referencedFileFolder + "/" + cacheFolderName;
	            }
	            if(!folderTokens1.isEmpty()) folderTokens1.remove(0);
	        	referenceFolder = kudoConn.BuildFlourinePath(folderTokens1);
	        	
	            folderTokens2.remove(folderTokens2.size() - 1);
	            for(String cacheFolderName : folderTokens2) {
	            	referencedFileWindowsStyleFolder = referencedFileWindowsStyleFolder + "/" + cacheFolderName;
	            }
	            if(!folderTokens2.isEmpty()) folderTokens2.remove(0);
	            // When both splits give the same folder, no separate backslash-folder lookup is
	            // made.
	            if(referencedFileWindowsStyleFolder.equals(referencedFileFolder))
	            	windowsStyleReferenceFolder = null;
	            else
	            	windowsStyleReferenceFolder = kudoConn.BuildFlourinePath(folderTokens2);
	        }
	
			final WaitObject wait = new WaitObject();
			try {
				if(resultHelper.referencedFile == null) { // Referenziert im Master Ordner ?
		            // The master folder is searched only when it differs from the reference
		            // folder, which step two covers. An exact name wins, and the first
		            // backslash-name match is kept as a fallback.
		            if(!referencedFileFolder.equals(masterFileFolder)) {
	                    Log.d(LOG_TAG, "===== RequestFolderContent(3)");
				        final CFxKudoItem potIndirectlyReferencedFile[] = new CFxKudoItem[1];
				        potIndirectlyReferencedFile[0] = null;
		                final String folerPath3 = masterFileFolder;
				        kudoConn.RequestFolderContent(masterFolder, new RequestFolderContentListener() {
		                	@Override
		                    public void onResult(List<CFxKudoItem> fileList) {
					            final boolean bCheckWindowsStyle = !referencedFile.equals(referencedFileWindowsStyle);
		                		for(CFxKudoItem item2 : fileList) {
		                			if(!item2.isFile) continue;
		                			if(item2.name.contentEquals(referencedFile)) {
		                				resultHelper.referencedFile = item2;
		                				resultHelper.path = folerPath3;
		                				break;
		                			}
			                		else if(potIndirectlyReferencedFile[0] == null && item2.name.contentEquals(referencedFileWindowsStyle)) {
				                		potIndirectlyReferencedFile[0] = item2;
			                		}
		                		}
		                		if(	resultHelper.referencedFile == null && potIndirectlyReferencedFile[0] != null) {
		                			resultHelper.referencedFile = potIndirectlyReferencedFile[0];
		                			resultHelper.path = folerPath3;
		                		}
		        				wait.resume();
		                	}
		        		});
		        		wait.suspend(timeout);
		            }
				}

				if(kudoConn.m_bLoadingExternalReferencesCancelled) return false;

		        // An exact match here replaces any result from the master folder, because the loop
		        // assigns it unconditionally. The backslash-name fallback applies only when no
		        // separate backslash folder exists and the two names differ.
		        if(referenceFolder != null) {
	                final String folerPath1 = referencedFileFolder;
			        kudoConn.RequestFolderContent(referenceFolder, new RequestFolderContentListener() {
	                	@Override
	                    public void onResult(List<CFxKudoItem> fileList) {
			            final CFxKudoItem potIndirectlyReferencedFile[] = new CFxKudoItem[1];
			            potIndirectlyReferencedFile[0] = null;
				        boolean bCheckWindowsStyle = windowsStyleReferenceFolder == null && !referencedFile.equals(referencedFileWindowsStyle);
	                	for(CFxKudoItem item2 : fileList) {
	                		if(item2.isFile && item2.name.contentEquals(referencedFile)) {
	                			resultHelper.referencedFile = item2;
	                			resultHelper.path = folerPath1;
	                			break;
	                		}
	                		else if(bCheckWindowsStyle && item2.name.contentEquals(referencedFileWindowsStyle)) {
	                			potIndirectlyReferencedFile[0] = item2;
	                			bCheckWindowsStyle = false;
	                		}
	                	}
	    				if(resultHelper.referencedFile == null && potIndirectlyReferencedFile[0] != null) {
	    				    resultHelper.referencedFile = potIndirectlyReferencedFile[0];
	    					resultHelper.path = folerPath1;
	    				}
	    				wait.resume();
	                }
	        		});
	        		wait.suspend(timeout);
		        }

				if(kudoConn.m_bLoadingExternalReferencesCancelled) return false;

		        // Searched only when nothing has been found yet, and only for the backslash-style
		        // name.
		        if(resultHelper.referencedFile == null && windowsStyleReferenceFolder != null) {
	                final String folerPath2 = referencedFileWindowsStyleFolder;
			        kudoConn.RequestFolderContent(windowsStyleReferenceFolder, new RequestFolderContentListener() {
	                	@Override
	                    public void onResult(List<CFxKudoItem> fileList2) {
	                		for(CFxKudoItem item2 : fileList2) {
	                			if(!item2.isFile) continue;
	                			if(item2.name.contentEquals(referencedFileWindowsStyle)) {
	                				resultHelper.referencedFile = item2;
	                				resultHelper.path = folerPath2;
	                				break;
	                			}
	                		}
	        				wait.resume();
	                	}
	        		});
	        		wait.suspend(timeout);
		        }
	
				if(kudoConn.m_bLoadingExternalReferencesCancelled) return false;

			} catch (JSONException ex) {
	            Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
			}
	        if(kudoConn.m_bLoadingExternalReferencesCancelled) return false;
	        if (resultHelper.referencedFile != null) {
		        final WaitObject wait2 = new WaitObject();
		        final CFxKudoItem referencedFile2 = resultHelper.referencedFile;
		        final String path2 = resultHelper.path;
		        // bShowMessage true lets a file that is not cached be downloaded and shows the
		        // conflict dialog. bCheckIfFileExists false reuses an up-to-date cached copy.
		        kudoConn.SyncCachedFile(referencedFile2, path2, true, false, new OnSyncCachedFileListener() {
	                @Override
	                public void onResult(String ref_path) {
				        resultHelper.bDownloaded = ref_path != null && !ref_path.isEmpty();
		   				wait2.resume();
	                }
		        });
		        wait2.suspend(timeout);
		        // A cancel during the download removes the file built from the found folder path
		        // and name before returning false.
		        if(kudoConn.m_bLoadingExternalReferencesCancelled) {
		        	if(resultHelper.referencedFile != null) {
			        	String toDelete = resultHelper.path + File.separator + resultHelper.referencedFile.name;
                        Log.i(LOG_TAG, "removing cancelled incomplete file \"" + toDelete + "\"");
			        	new File(toDelete).delete();
		        	}
		        	return false;
		        }
	        }
    	}
    	finally {
    		// Runs on every exit, including each early return, so the loading dialog opened above
    		// is always dismissed.
    		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
    	}
        return resultHelper.bDownloaded;
    }

    public static class OnSyncCachedFileListener {
        public void onResult(String filePath) {
            // override me
        }
    }
    public static class OnUpdateFileContentListener {
        public void onResult(int response_code) {
            // override me
        }
    }

    /**
     * Descends from the active integration root, matching one folder name per token and blocking
     * on each request with the shared timeout. Each match replaces the current folder. If
     * bSubPathFound is still false after a step, the result becomes null and the walk stops. An
     * empty token list returns the active integration root, which may itself be null.
     */
    public CFxKudoItem BuildFlourinePath(ArrayList<String> folderTokens)
    {
		final class ResultHelper {
			boolean bSubPathFound = false;
			CFxKudoItem resultFolder = null;
		};
		final ResultHelper resultHelper = new ResultHelper();

	    resultHelper.resultFolder = GetActiveIntgrationRootFolder();
        final WaitObject wait = new WaitObject();
        if(folderTokens.isEmpty()) return resultHelper.resultFolder;
        for(int i=0; i<folderTokens.size(); i++) {
            final String folerName = folderTokens.get(i);
        	try {
	        	RequestFolderContent(resultHelper.resultFolder, new RequestFolderContentListener() {
	        		@Override
	        		public void onResult(List<CFxKudoItem> pplFolderList) {
	        			for(CFxKudoItem folder : pplFolderList) {
	        				if(folder.isFile) continue;
	        				if(folder.name.contentEquals(folerName)) {
	        					resultHelper.resultFolder = folder;
	        					resultHelper.bSubPathFound = true;
	        					break;
	        				}
	        			}
        				wait.resume();
        			}
        		});
	        	wait.suspend(timeout);
			} catch (JSONException ex) {
	            Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
			}
        	if(!resultHelper.bSubPathFound) {
        		resultHelper.resultFolder = null;
        		break;
        	}
        }
    	return resultHelper.resultFolder;
    }
}

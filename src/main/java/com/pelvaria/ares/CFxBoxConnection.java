/*
 * Connects the app to a Box account and mirrors the Box folder the user is browsing into a local
 * cache under cacheDir/BOX. The constructor configures the SDK, and the user and folder APIs work
 * through the Box session it creates. Authentication, listing, download, upload and delete each
 * run on an AsyncTask, and results come back through listener interfaces. A stack of BoxFolder
 * objects records the browse path, and its virtual path picks the cache location for every
 * download and upload. ResolveReferences and UploadReferences are synchronous helpers that fetch
 * or push a document's referenced files, and cancellation works through a shared map of open
 * download streams.
 */
package com.pelvaria.ares;

import android.accounts.Account;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.pelvaria.filebrowser.CFxBoxContentProvider;
import com.pelvaria.filebrowser.CFxBoxDrawing;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class CFxBoxConnection {

    /**
     * Static, so every instance shares it and each new CFxBoxConnection replaces it with an API
     * bound to its own session.
     */
    public static BoxApiFile mFileApi;
    /**
     * Last folder listing fetched by GetBoxFolderContent, or null if none has been fetched or the
     * last fetch failed; ResolveReferences searches it for referenced files by name.
     */
    public BoxIteratorItems mBoxListItems;
    public BoxSession m_Session;
    /**
     * Box ID of the folder being browsed; "0" is the Box root, and both listing and UploadNewFile
     * use it as their target folder.
     */
    static String m_ParentFolderId = "0";
    /**
     * Browse path from the root; index 0 is treated as the root and left out of the virtual path.
     */
    Stack<BoxFolder> m_FolderStack;
    OnConnectedListener m_ConnectedListener;
    /**
     * Maps each open download stream to its target file so the cancel handler in ResolveReferences
     * can close and delete them; every access is synchronized on this map.
     */
    protected static HashMap<OutputStream, File> m_ActiveDownloads;
    /**
     * Once set, DownloadFile and ResolveReferences refuse to start new work until
     * setResolveReferencesCancelled(false) clears it.
     */
    protected boolean m_bLoadingExternalReferencesCancelled;
    private static final String LOG_TAG = "CFxBoxConnection";
    private BoxApiUser m_Api;
    private boolean m_bAppFolderCreated = false;
    private boolean m_bConnecting = false;

    private static BoxApiFolder mFolderApi;

    public CFxBoxConnection(Activity p_Activity) {
        super();

        // These BoxConfig values are static SDK settings, so they must be set before the
        // BoxSession is created on the next lines.
        BoxConfig.CLIENT_ID = p_Activity.getResources().getString(R.string.id_box_app_key);
        BoxConfig.CLIENT_SECRET = p_Activity.getResources().getString(R.string.id_box_app_key_secret);
        BoxConfig.REDIRECT_URL = "https://api.box.com/oauth2";
        m_Session = new BoxSession(p_Activity);
        m_Api = new BoxApiUser(m_Session);
        mFolderApi = new BoxApiFolder(m_Session);
        mFileApi = new BoxApiFile(m_Session);
        mBoxListItems = null;

        m_FolderStack = new Stack<>();

        m_bLoadingExternalReferencesCancelled = false;
        // Reassigning this static map on construction drops any streams that an earlier instance
        // still had registered.
        m_ActiveDownloads = new LinkedHashMap<>();
    }

    public void SetOnConnectedListener(OnConnectedListener p_Listener) {
        m_ConnectedListener = p_Listener;
    }

    public boolean IsLinked() {
        // Reports linked as soon as the session holds a user object, without any network call.
        return (m_Session.getUser() != null);
    }

    public boolean IsAppFolderCreated() {
        return m_bAppFolderCreated;
    }

    public boolean IsConnecting() {
        return m_bConnecting;
    }

    public void setConnecting(boolean value) {
        m_bConnecting = value;
    }

    public void setAppFolderCreated(boolean value) {
        m_bAppFolderCreated = value;
    }

    public void setParentFolderId(String parentFolderId) {
        m_ParentFolderId = parentFolderId;
    }

    public void PushFolder(BoxFolder p_Folder) {
        m_FolderStack.push(p_Folder);
    }

    /**
     * Returns null instead of throwing when the stack is empty; the exception is only printed.
     */
    public BoxFolder PopFolder() {
        try {
            return m_FolderStack.pop();
        } catch (EmptyStackException e) {
            e.printStackTrace();
            return null;
        }
    }

    public BoxFolder PeekFolder() {
        try {
            return m_FolderStack.peek();
        } catch (EmptyStackException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the folder one level above the current one. For a stack [root, A, B] this gives A,
     * and with only the root on the stack it gives null.
     */
    public BoxFolder GetBackFolder() {


        if (m_FolderStack.size() > 1) {
            return m_FolderStack.get(m_FolderStack.size() - 2);
        }

        return null;
    }

    /**
     * Joins the names of the folders above index 0 with "/". For a stack [root, Docs, Plans] the
     * result is "Docs/Plans", and with only the root it is "", which gives the cache path
     * cacheDir/BOX//name.
     */
    public String GetCurrentFolderVirtualPath() {


        String strPath = "";

        for (int i = 1; i < m_FolderStack.size(); i++) {
            BoxFolder aFolder = m_FolderStack.get(i);

            if (aFolder != null) {
                if (strPath.isEmpty() == false) {
                    strPath += "/";
                }

                strPath += aFolder.getName();
            }
        }

        return strPath;
    }

    public void RequestAuthentication(OnConnectedListener p_Event) {

        // Acts both as the background task that starts the login and as the session's auth
        // listener, so the callbacks below can reach the listener that doInBackground captured.
        class _RequestAuthentication extends AsyncTask<OnConnectedListener, Void, Void> implements BoxAuthentication.AuthListener {
            OnConnectedListener m_Listener;

            public _RequestAuthentication() {
                super();
            }

            @Override
            public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
                // Notifies the caller before the connection state is updated, so the listener
                // still sees IsConnecting() as true at this point.
                m_Listener.onConnected(true);

                // Then you want to remove the AuthListener, so we don't keep getting authenticated calls.
                m_Session.setSessionAuthListener(null);
                setConnecting(false);

                // Marks the app folder as created; FinishConnection only does this while the
                // browser still holds a Box connection.
                FinishConnection(true);
            }

            @Override
            public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
                // Failure leaves the app folder flag untouched and only reports false and clears
                // the connecting state.
                m_Listener.onConnected(false);

                // Then you want to remove the AuthListener, so we don't keep getting authenticated calls.
                m_Session.setSessionAuthListener(null);
                setConnecting(false);
            }

            @Override
            public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {

            }

            @Override
            public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {

            }

            @Override
            protected Void doInBackground(OnConnectedListener ... params) {

                // Only the first listener passed to execute is used.
                m_Listener = params[0];

                // Set a listener to receive the result of the login.
                m_Session.setSessionAuthListener(this);

                // Start the authentication flow.
                m_Session.authenticate();
                setConnecting(true);

                return null;
            }

        }
        _RequestAuthentication aLoginTask = new _RequestAuthentication();
        aLoginTask.execute(p_Event);
    }

    /**
     * Runs FinishConnection(true) on a background thread, which sets the app folder flag if the
     * browser still holds a Box connection; no folder ID is read or changed here.
     */
    public void RequestParentFolderIdUpdation() {

        class _RequestParentFolderIdUpdation extends AsyncTask<OnConnectedListener, Void, Void> {

            public _RequestParentFolderIdUpdation() {
                super();
            }

            @Override
            protected Void doInBackground(OnConnectedListener ... params) {
                FinishConnection(true);
                return null;
            }

        }
        _RequestParentFolderIdUpdation aLoginTask = new _RequestParentFolderIdUpdation();
        aLoginTask.execute();
    }

    public void updateMenu() {
        CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
    }

    public void FinishConnection(boolean success) {
        // A missing browser connection or a failed login only clears the connecting flag. On
        // success the connecting flag is left as it is, and the app folder is marked created.
        if ((CFxApplication.GetApplication().GetBrowser().GetBoxConnection() == null) || (success == false)) {
            setConnecting(false);
            return;
        }

        m_bAppFolderCreated = true;
    }

    /**
     * Logs out of the session on a background thread; no listener is called and the folder stack
     * and cached listing are kept.
     */
    public void RequestUnAuthentication() {

        class _RequestUnAuthentication extends AsyncTask<OnConnectedListener, Void, Void> {


            _RequestUnAuthentication() {
                super();
            }

            @Override
            protected Void doInBackground(OnConnectedListener ... params) {

                m_Session.logout();

                return null;
            }

        }
        _RequestUnAuthentication aLoginTask = new _RequestUnAuthentication();
        aLoginTask.execute();
    }

    /**
     * Fetches the current Box user and shows its login on the first file list entry once the task
     * finishes.
     */
    public void RequestLinkedUser() {
        new _RequestLinkAsyncTask().execute(m_Api);
    }

    /**
     * Lists the folder in m_ParentFolderId, so callers must set that ID before querying a new
     * folder.
     */
    public void QueryFolderBox(CFxBoxContentProvider.OnResultReadyBox p_ResultCallback) {
        new GetBoxFolderContent(p_ResultCallback).execute();
    }

    public void QueryFile(BoxFile filedata, OnBoxDownloadListener p_ResultCallback) {
        new DownloadFile(filedata, p_ResultCallback).execute();
    }

    public void QueryFileSave(BoxFile file, CFxBoxDrawing.OnBoxFileUploaded p_ResultCallback) {
        new UploadFile(file, p_ResultCallback).execute();
    }

    public void QueryRemoveFile(BoxFile file) {
        new RemoveFile(file).execute();
    }

    public BoxApiFile getBoxApifile() {
        return mFileApi;
    }

    public BoxApiFolder getBoxApifolder() {
        return mFolderApi;
    }

    /**
     * Returns the cached copy of a Box file only if it exists and is not older than the server's
     * content-modified time. A copy written at 1000 ms against a server time of 2000 ms gives
     * null, and with no server time any existing copy is returned.
     */
    public File QueryCachedFile(BoxFile file) {

        // Must build the same path as DownloadFile and UploadFile, so the result depends on the
        // folder stack at the time of the call.
        String strLocalPath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/" + GetCurrentFolderVirtualPath() + "/" + file.getName();
        File aCachedFile = new File(strLocalPath);

        if (aCachedFile.exists()) {
            Date aServerDateModified = file.getContentModifiedAt();

            if (aServerDateModified != null) {
                if (aCachedFile.lastModified() < aServerDateModified.getTime()) {
                    aCachedFile = null;
                }
            }
        } else {
            aCachedFile = null;
        }

        return aCachedFile;
    }

    /** use this method to set the state of the reference resolver
     * Pass true to stop ResolveReferences from resolving document dependent external references.
     * @param bValue true to block resolving, false to allow it again
     */
    public static void setResolveReferencesCancelled(boolean bValue){
        CFxBoxConnection aBoxConnection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
        // Changes and logs the flag only when the value actually differs; without a Box connection
        // the call does nothing.
        if(aBoxConnection != null && aBoxConnection.m_bLoadingExternalReferencesCancelled != bValue){
            aBoxConnection.m_bLoadingExternalReferencesCancelled = bValue;
            Log.i(LOG_TAG, bValue?"external references are blocked":"external references going to be loaded again");
        }
    }

    /**
     * Reports false when there is no Box connection.
     */
    public static boolean getResolveReferencesCancelled(){
        CFxBoxConnection aBoxConnection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
        if(aBoxConnection != null){
            return aBoxConnection.m_bLoadingExternalReferencesCancelled;
        }
        return false;
    }

    // Looks up the referenced file in the current Box folder listing and downloads it into the cache.
    public static synchronized boolean ResolveReferences(String strurl, String strDocumentRelativePath) {

        // allow reference resolution to be cancelled
        final CFxBoxConnection boxConnection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
        if(boxConnection.m_bLoadingExternalReferencesCancelled){
            Log.i(LOG_TAG, "previously cancelled, not resolving");
            return false;
        }

        File aBoxCacheFolder = CFxApplication.GetApplication().getCacheDir();
        String strCachePath = aBoxCacheFolder.getAbsolutePath();
        strCachePath += "/BOX";

         /*
         *Splits up these directories at the directory markers
         */
        String[] partsSave = strCachePath.split(File.separator);
        // The URL is split on both "/" and "\", so references written with either separator give
        // the same segments.
        String[] partsurl = strurl.split("[\\\\/]");
        String[] partsDoc = strDocumentRelativePath.split(File.separator);

        ArrayList<String> docParts = new ArrayList<>();
        ArrayList<String> savePartsList = new ArrayList<>();
        docParts.addAll(Arrays.asList(partsurl));
        savePartsList.addAll(Arrays.asList(partsDoc));

        // Walks backwards so that removals do not shift the indexes still to be checked. It drops
        // "." segments and empty ones, but keeps an empty first segment, which comes from a
        // leading slash. For "./sub//ref.png" the result is ["sub", "ref.png"].
        for (int i = docParts.size() - 1; i >= 0; --i) {
            if (docParts.get(i).equals(".") || (docParts.get(i).equals("") && (i > 0))) {
                docParts.remove(i);
            }
        }

        /* true if the filename is the only remaining part of the URL
         */
        boolean isAbsSave = docParts.size() == 1;

        /*
         * removes save directories
         */
        for (int i = 0; i < partsSave.length; i++) {
            String strDir = partsSave[i];

            // Strips segments of the cache path from the front of the document path and, for
            // non-bare references, from the front of the URL. For example, the cache segment
            // "data" is removed only when it is currently the first entry of the list.
            if (strDir.contentEquals(savePartsList.get(0))) {
                savePartsList.remove(0);
            }

            if (!isAbsSave) {
                if (strDir.contentEquals(docParts.get(0))) {
                    docParts.remove(0);
                }
            }
        }

        /*
         * File save attributes for file overwrite and new files
         */
        StringBuilder StrSave = new StringBuilder();
        String partsElement;

        if (isAbsSave) {
            for (int i = 0; i < savePartsList.size(); i++) {
                partsElement = savePartsList.get(i);
                StrSave.append("/").append(partsElement);
            }
        } else {
            for (int i = 0; i < docParts.size(); i++) {
                partsElement = docParts.get(i);
                StrSave.append("/").append(partsElement);
            }
        }

        // Only the last URL segment is used for the lookup, so a reference matches any file of
        // that name in the current listing, whatever folder it names.
        final String strFileName = docParts.get(docParts.size() - 1);

        class ResultHelper {
            boolean bResolved;

            ResultHelper() {
                bResolved = false;
            }
        }
        final ResultHelper resultHelper = new ResultHelper();

        final WaitObject wait = new WaitObject();
        boolean bDownloading = false;

        // look up the referenced file in the current folder listing and download it
        {
            CFxFileBrowserContentProvider aProvider = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();

            if (boxConnection.mBoxListItems == null) {
                Log.e(LOG_TAG, "No folder contents available");
                return false;
            }

            // Only the first file with a matching name is downloaded. If none matches, the method
            // returns false without showing the dialog.
            for (BoxItem item : boxConnection.mBoxListItems) {
                if ((item instanceof BoxFile) && item.getName().equals(strFileName)) {
                    boxConnection.QueryFile((BoxFile) item, new OnBoxDownloadListener() {
                        @Override
                        public void onReady(File file) {
                            try {
                                if (file != null) {
                                    // The file passed here can be the target path even when the
                                    // download was skipped because of cancellation, so the result
                                    // then depends on whether that path already exists.
                                    resultHelper.bResolved = (file != null) && file.exists();
                                } else {
                                    Log.e(LOG_TAG, "download failed: \"" + strFileName);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "unexpected exception", e);
                            }
                            // Resumes the waiting caller in every case, including failure and
                            // exceptions, so that wait.suspend below returns.
                            wait.resume();
                        }
                    });
                    bDownloading = true;
                    break;
                }
            }
        }

        if (bDownloading) {
            Resources rc = CFxApplication.GetApplication().getResources();

            CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(rc.getString(R.string.loading_title),
                    rc.getString(R.string.downloading),
                    new CFxLoadingDialog.OnCancelListener() {
                        @Override
                        public void onCancelled() {

                            // Setting the flag first stops DownloadFile from registering new
                            // streams, because it checks the flag under the same lock before
                            // opening one.
                            boxConnection.m_bLoadingExternalReferencesCancelled = true;

                            Log.i(LOG_TAG, "cancelling referenced file loading");

                            // first, let's close and delete all the outputstreams and files
                            synchronized (m_ActiveDownloads) {
                                // Closing each stream makes a running download fail, and its file
                                // is then deleted. The map is cleared after the first pass, so the
                                // loop body runs once.
                                while (m_ActiveDownloads.isEmpty() == false) {
                                    Set<OutputStream> files = m_ActiveDownloads.keySet();
                                    for (OutputStream stream : files) {
                                        try {
                                            stream.close();
                                        } catch (IOException e) {
                                            Log.e(LOG_TAG, "cannot close output stream", e);
                                        }
                                        m_ActiveDownloads.get(stream).delete();
                                    }
                                    m_ActiveDownloads.clear();
                                }
                            }
                        }
                    }
            );
            // Pairs with wait.resume() in the download callback. The loading dialog is dismissed
            // only after that.
            wait.suspend();
            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
        }

        return resultHelper.bResolved;
    }

    /**
     * Save references on box
     *
     * @param strPath -Path to save location
     * @return result
     */
    public static boolean UploadReferences(String strPath) {

        if (strPath.contains("BOX")) {
            // Forms the outer data location
            String strDataLocation = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/";
            // String.replace changes every "//", so a path joined with a double slash such as
            // ".../BOX//Proj/a.png" splits into its segments without empty entries.
            strPath = strPath.replace("//", "/");
            String[] partsSave = strDataLocation.split("/");

            String[] partsPath = strPath.split("/");

            ArrayList<String> pathParts = new ArrayList<>();
            pathParts.addAll(Arrays.asList(partsPath));

            // Returns before the dialog is shown, so there is nothing to dismiss.
            if (pathParts.isEmpty()) {
                return false;
            }

            Resources rc = CFxApplication.GetApplication().getResources();
            CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(rc.getString(R.string.loading_title),
                    rc.getString(R.string.uploading),
                    null);

            /**
             * Removes the rootsavedata parts of the path so it seems like the
             * path points to the same root
             *
             */
            int counterSave = 0;
            // Strips the common prefix and stops at the first mismatch. For cache
            // "/data/cache/BOX/" and path "/data/cache/BOX/Proj/a.png", the parts ["", data,
            // cache, BOX] are removed, which leaves ["Proj", "a.png"] and checkpath "Proj/a.png".
            for (counterSave = 0; counterSave < partsSave.length; counterSave++) {
                if (pathParts.get(0).contentEquals(partsSave[counterSave])) {
                    pathParts.remove(0);
                } else {
                    break;
                }
            }
            String FileNamePathParts = pathParts.get(pathParts.size() - 1);
            String checkpath = TextUtils.join("/", pathParts);

            /**
             * Starts creating the folder structure
             */

            if (CFxApplication.GetApplication().GetBrowser().GetBoxConnection() != null) {
                // checkpath runs from the Box root ("0"), as the cache folder BOX does.
                String strParentId = "0";

                counterSave = 0;
                // Each pass takes the first folder name off checkpath, so the loop ends when only
                // the file name is left. For "Proj/Sub/a.png" it resolves Proj and then Sub, and
                // strParentId ends as the ID of Sub.
                while (checkpath.indexOf("/") >= 0) {
                    /*
                     * If-Loop toupdate the dir from where the boxapi has to load the actual folderlist
                     *
                     */
                    String strFolderName;
                    BoxIteratorItems aBoxIteratorItems;

                    strFolderName = checkpath.substring(0, checkpath.indexOf("/"));
                    checkpath = checkpath.substring(checkpath.indexOf("/") + 1, checkpath.length());

                    // gets a list of all boxitems on the current lying folderobject
                    if (counterSave == 0) {
                        try {
                            aBoxIteratorItems = mFolderApi.getItemsRequest(strParentId).send();
                        } catch (BoxException e) {
                            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                            e.printStackTrace();
                            return false;
                        }

                        Iterator<BoxItem> ItemIterator = aBoxIteratorItems.iterator();

                        if (ItemIterator.hasNext()) {
                            boolean bExists = false;
                            String strItemId = strParentId;

                            while (ItemIterator.hasNext()) {
                                BoxItem aItem = ItemIterator.next();

                                if (aItem.getName().equalsIgnoreCase(strFolderName)) {
                                    bExists = true;
                                    strItemId = aItem.getId();
                                    break;
                                }
                            }

                            if (!bExists) {
                                try {
                                    strItemId = mFolderApi.getCreateRequest(strItemId, strFolderName).send().getId();
                                    counterSave++;
                                } catch (BoxException e) {
                                    CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                            strParentId = strItemId;
                        } else {
                            try {
                                strParentId = mFolderApi.getCreateRequest(strParentId, strFolderName).send().getId();
                            } catch (BoxException e) {
                                CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } else {
                        try {
                            strParentId = mFolderApi.getCreateRequest(strParentId, strFolderName).send().getId();
                        } catch (BoxException e) {
                            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

                File rootSaveData = new File(strPath);

                { // uploading the file to its destination
                    BoxIteratorItems aBoxIteratorItems;

                    try {
                        aBoxIteratorItems = mFolderApi.getItemsRequest(strParentId).send();
                    } catch (BoxException e) {
                        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                        e.printStackTrace();
                        return false;
                    }

                    Iterator<BoxItem> ItemIterator = aBoxIteratorItems.iterator();
                    boolean bExists = false;

                    while (ItemIterator.hasNext()) {
                        BoxItem aItem = ItemIterator.next();

                        if (aItem.getName().equalsIgnoreCase(rootSaveData.getName())) {
                            bExists = true;
                            break;
                        }
                    }

                    // An existing item with the same name, ignoring case, is left as it is, and no
                    // new version is uploaded.
                    if (!bExists) {
                        try {
                            mFileApi.getUploadRequest(rootSaveData, strParentId).send();
                        } catch (BoxException e) {
                            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
        }

        // Also reached for paths without "BOX", where no dialog was shown.
        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
        return true;
    }

    /**
     * Uploads the file into the folder in m_ParentFolderId as a new Box file. The request runs on
     * the calling thread. Returns false if the path lacks "BOX" or the upload fails.
     */
    public boolean UploadNewFile(String strPath) {

        if (strPath.contains("BOX")) {
            File file = new File(strPath);
            // uploading to box server
            try {
                mFileApi.getUploadRequest(file, m_ParentFolderId).send();
                return true;
            } catch (BoxException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public interface OnBoxDownloadListener {
        void onReady(File p_File);
    }

    public interface OnConnectedListener {
        void onConnected(boolean p_bSuccess);
    }

    /**
     * Get a list of folder contents
     */
    public class GetBoxFolderContent extends AsyncTask<Account, Integer, Long> {
        CFxBoxContentProvider.OnResultReadyBox m_ResultProvider;

        public GetBoxFolderContent(CFxBoxContentProvider.OnResultReadyBox p_ResultProvider) {
            super();

            m_ResultProvider = p_ResultProvider;
        }

        protected Long doInBackground(Account... arg0) {
            List<BoxItem> aResultArray = new ArrayList<>();

            try {
                // Only these fields are requested, so the returned items hold no other file data,
                // and QueryCachedFile relies on content_modified_at coming from here.
                mBoxListItems = mFolderApi.getItemsRequest(m_ParentFolderId).setFields("size", "id", "modified_at", "content_modified_at", "name").send();
            } catch (BoxException e) {
                mBoxListItems = null;
                e.printStackTrace();
            }

            if (mBoxListItems == null) {
                m_ResultProvider.OnResultReadyBox(aResultArray);
                return null;
            }

            Iterator<BoxItem> aBoxDataIterator = mBoxListItems.iterator();

            while (aBoxDataIterator.hasNext()) {
                BoxItem item = aBoxDataIterator.next();
                String strId = item.getId();
                boolean bFolder = item instanceof BoxFolder;

                if (!bFolder) {
                    BoxFile aFile = (BoxFile) item;
                    CFxFileBrowserContentProvider aProvider = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();
                    CFxFileBrowserContentProvider.CFxFileType aFileType = aProvider.GetFileType(aFile.getName());

                    // Only the Drawing, Image, Pdf and Other types are kept, and files of any
                    // other type are left out of the list.
                    switch (aFileType) {
                        case Drawing:
                        case Image:
                        case Pdf:
                        case Other:
                            aResultArray.add(aFile);
                    }
                }

                if (bFolder) {
                    try {
                        // Each folder costs an extra info request. Folders whose request fails are
                        // left out of the result, while the rest of the listing continues.
                        BoxFolder aFolder = mFolderApi.getInfoRequest(strId).send();
                        aResultArray.add(aFolder);
                    } catch (BoxException e) {
                        e.printStackTrace();
                    }
                }
            }

            m_ResultProvider.OnResultReadyBox(aResultArray);

            return null;
        }
    }

    /**
     * Downloads a Box file into the cache path used by QueryCachedFile. The callback always fires,
     * from the background thread, with the file or with null after a failed download.
     */
    public class DownloadFile extends AsyncTask<Account, Integer, Long> {
        BoxFile m_File;
        OnBoxDownloadListener m_ResultCallback;

        public DownloadFile(BoxFile p_File, OnBoxDownloadListener p_ResultCallback) {
            super();

            m_File = p_File;
            m_ResultCallback = p_ResultCallback;
        }

        protected Long doInBackground(Account... arg0) {
            File file = null;
            OutputStream destination = null;


            try {

                {
                    String strLocalPath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/" + GetCurrentFolderVirtualPath() + "/" + m_File.getName();

                    file = new File(strLocalPath);

                    // Derives the parent directory by cutting the file name off the end of the
                    // absolute path, and creates it so that FileOutputStream can open the file.
                    File aParent = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()));

                    if (!aParent.exists()) {
                        aParent.mkdirs();
                    }
                }

                try {
                    synchronized (m_ActiveDownloads) {
                        // The check and the registration share the lock with the cancel handler,
                        // so a stream is either registered before cancellation closes it or never
                        // opened.
                        if (m_bLoadingExternalReferencesCancelled) {
                            return null;
                        }
                        destination = new FileOutputStream(file);

                        m_ActiveDownloads.put(destination, file);
                    }

                    mFileApi.getDownloadRequest(destination, m_File.getId()).send();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "unexpected exception", e);
                    // The partial file is unregistered, closed and deleted. file is set to null so
                    // that the finally block reports the failure to the callback.
                    if (destination != null) {
                        synchronized (m_ActiveDownloads) {
                            m_ActiveDownloads.remove(destination);
                        }
                        destination.close();
                        destination = null;
                    }
                    // delete the incompletely downloaded file
                    if (file.exists()) {
                        file.delete();
                    }
                    file = null;
                    return null;
                }

                synchronized (m_ActiveDownloads) {
                    m_ActiveDownloads.remove(destination);
                }
                destination.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "unexpected exception", e);
            } finally {
                m_ResultCallback.onReady(file);
            }

            return null;
        }
    }

    /**
     * Uploads the cached copy of a Box file as a new version of the same file ID. The callback
     * gets true unless the SDK throws a BoxException.
     */
    public class UploadFile extends AsyncTask<Account, Integer, Long> {
        BoxFile m_File;
        CFxBoxDrawing.OnBoxFileUploaded m_ResultCallback;

        public UploadFile(BoxFile p_File, CFxBoxDrawing.OnBoxFileUploaded p_ResultCallback) {
            super();

            m_File = p_File;
            m_ResultCallback = p_ResultCallback;
        }


        protected Long doInBackground(Account... arg0) {
            File file = null;
            boolean bUploaded = true;

            {
                // Reads from the same cache path DownloadFile writes to, so the folder stack must
                // still match the one used when the file was downloaded.
                String strLocalPath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/" + GetCurrentFolderVirtualPath() + "/" + m_File.getName();

                file = new File(strLocalPath);

                File aParent = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()));

                if (!aParent.exists()) {
                    aParent.mkdirs();
                }
            }

            try {
                mFileApi.getUploadNewVersionRequest(file, m_File.getId()).send();
            } catch (BoxException e) {
                bUploaded = false;
                e.printStackTrace();
            } finally {
                m_ResultCallback.onReady(bUploaded);
            }

            return null;
        }
    }

    public class RemoveFile extends AsyncTask<Account, Integer, Long> {
        BoxFile m_File;

        public RemoveFile(BoxFile p_File) {
            super();

            m_File = p_File;
        }


        /**
         * The file list is rebuilt on the UI thread only after a successful delete; a failure is
         * just printed.
         */
        protected Long doInBackground(Account... arg0) {


            try {
                mFileApi.getDeleteRequest(m_File.getId()).send();

                CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMenu();
                    }
                });

            } catch (BoxException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Fetches the signed-in user's details in the background, and onPostExecute applies them on
     * the UI thread.
     */
    class _RequestLinkAsyncTask extends AsyncTask<BoxApiUser, Void, BoxUser> {

        @Override
        protected BoxUser doInBackground(BoxApiUser ... params) {
            BoxUser user = null;
            try {
                user = params[0].getCurrentUserInfoRequest().send();

            } catch (BoxException e) {
                e.printStackTrace();
            }

            return user;
        }

        @Override
        protected void onPostExecute(BoxUser boxUser) {
            CFxFileList aList = CFxApplication.GetApplication().GetBrowser().GetFileList();

            // A failed lookup gives a null user and an empty file list has no entry, so either
            // case leaves the list untouched.
            if ((aList.isEmpty() == false) && (boxUser != null)) {
                aList.getItem(0).SetFileUri(boxUser.getLogin());
            }
        }
    }
}

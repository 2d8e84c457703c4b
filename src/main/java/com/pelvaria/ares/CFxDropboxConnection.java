/*
 * Connects the app to a Dropbox account and mirrors remote files into a local cache under the app
 * cache directory's "DBX" folder. The access token is kept in a private SharedPreferences file
 * named after the package plus ".DBX": the constructor rebuilds the client from it, CheckAuth
 * stores a new one after browser sign-in, and UnlinkTask clears it. A stack of folder metadata
 * tracks where the user is browsing, and the upload task derives its local cache path from that
 * stack. Network work runs in AsyncTasks whose results reach callers through the nested listener
 * interfaces. The static helpers serve external-reference loading: they upload, or list and
 * download, while a loading dialog is shown, and they share one cancellation flag with the
 * download loop.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class CFxDropboxConnection{
    private static final String LOG_TAG = "CFxDropboxConnection";
    /**
     * Null means no account is linked. The constructor sets it from a stored token, CheckAuth sets
     * it from a fresh token, and UnlinkTask clears it on its background thread.
     */
    private DbxClientV2 m_Client;
    Activity m_ParentActivity;
    /**
     * The bottom entry is the home folder, which GetCurrentFolderVirtualPath skips, and the top
     * entry is the folder currently shown; callers push and pop it while navigating.
     */
    Stack<FolderMetadata> m_FolderStack;

    String m_DrobBoxKey;
    /**
     * One-shot: CheckAuth calls it once and then clears it, so the sign-in result is reported only
     * to the listener set before that call.
     */
    OnConnectedListener m_ConnectedListener;       // Check pending auth request status
    String m_sLocalHomePath;

    /**
     * Checked before every chunk of a download and at the start of ResolveReferences. The loading
     * dialog's cancel sets it; besides that, only setResolveReferencesCancelled changes it, so it
     * stays set until that is called with false.
     */
    protected boolean m_bLoadingExternalReferencesCancelled = false;

    /**
     * Must be called before CheckAuth, because CheckAuth neither stores a token nor builds a
     * client when no listener is pending.
     */
    public void SetOnConnectedListener(OnConnectedListener listener)
    {
        m_ConnectedListener = listener;
    }

    /**
     * A token stored by an earlier session is used directly, so a linked account works again
     * without another sign-in. Any exception is shown as a toast and leaves m_Client null, so
     * IsLinked reports false.
     */
    public CFxDropboxConnection(Activity activity)
    {
        m_ParentActivity = activity;
        m_FolderStack = new Stack<>();
        try {
            m_DrobBoxKey = activity.getResources().getString(R.string.id_db_app_key);

            // The same preferences file is written by CheckAuth and cleared by UnlinkTask.
            SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".DBX", Context.MODE_PRIVATE);
            String accessToken = prefs.getString("access-token", null);
            if (accessToken != null) {

                DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox");
                m_Client = new DbxClientV2(requestConfig, accessToken);
            }

            // The user id is rewritten only when it differs from the stored one, which avoids an
            // edit when nothing changed.
            String uid = Auth.getUid();
            String storedUid = prefs.getString("user-id", null);
            if (uid != null && !uid.equals(storedUid)) {
                prefs.edit().putString("user-id", uid).apply();

            }
        }catch (Exception e) {
            e.printStackTrace();
            String errorMessage = String.format("Dropbox connection failed: %s", e.getMessage());
            Toast.makeText(m_ParentActivity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only tells whether a client exists; a revoked or expired token still counts as linked until
     * a request fails.
     */
    public boolean IsLinked(){ return (m_Client != null); }

    /**
     * Only opens the browser sign-in; the token returned from it is collected by a later CheckAuth
     * call.
     */
    public void LinkAccount(){
        Auth.startOAuth2Authentication(CFxApplication.GetApplication().GetBrowser(), m_DrobBoxKey);
    }

    /**
     * Reads the token that sign-in returned, stores it, builds the client and logs the outcome to
     * analytics. It then reports true to the pending listener only when a token was obtained.
     * Without a pending listener the call does nothing.
     */
    public void CheckAuth(){
        if(m_ConnectedListener != null) {
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".DBX", Context.MODE_PRIVATE);
                prefs.edit().putString("access-token", accessToken).apply();
                DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox");
                m_Client = new DbxClientV2(requestConfig, accessToken);
                if(m_Client != null){
                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "Link", "Success");
                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Link");
                }
                else{
                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "Link", "Failed");
                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Link");
                }
            }
            else{
                CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "Link", "Failed");
                CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Link");
            }

            m_ConnectedListener.onConnected(accessToken != null);
            m_ConnectedListener = null;
        }
    }

    public void PushFolder(FolderMetadata md){
        m_FolderStack.push(md);
    }

    /**
     * Returns null on an empty stack instead of throwing, so callers must check for null.
     */
    public FolderMetadata PopFolder(){
        FolderMetadata md = null;
        try{
            md = m_FolderStack.pop();
        }catch(EmptyStackException e){
            e.printStackTrace();
        }
        return md;
    }

    public FolderMetadata PeekFolder(){
        FolderMetadata md = null;
        try{
            md = m_FolderStack.peek();
        }catch(EmptyStackException e){
            e.printStackTrace();
        }
        return md;
    }

    public FolderMetadata GetBackFolder(){
        // Returns the entry just below the top, the folder one level up. For example, with [home,
        // Docs, Plans] it returns Docs; with one entry or none it returns null.
        return (m_FolderStack.size() > 1) ? m_FolderStack.get(m_FolderStack.size()-2) : null;
    }

    /**
     * Joins the names above the home entry with "/", without a leading slash, and skips null
     * entries. For example, [home, Docs, Plans] gives "Docs/Plans", and a stack that holds only
     * home gives "".
     */
    public String GetCurrentFolderVirtualPath(){
        String path = "";
        for(int i=1;i<m_FolderStack.size();++i)     // Skip Home folder ( "/" )
        {
            FolderMetadata engMetadata = m_FolderStack.get(i);
            if(engMetadata != null) {
                if(!path.isEmpty()) path += "/";
                path += engMetadata.getName();
            }
        }
        return path;
    }

    public void Unlink(){
        new UnlinkTask().execute();
    }

    /**
     * The handler runs from onPostExecute, on the UI thread, after listFolder finishes or fails.
     */
    public void QueryFolderContent(String path, OnFolderContentReady handler)
    {
        new ListFolderTask(handler).execute(path);
    }

    /**
     * Hands the handler a cached local copy of the file, or "" when none can be supplied. For
     * example, pathDisplay "/Docs/a.dwg" maps to cacheDir + "/DBX/Docs/a.dwg". A fresh cached copy
     * is reported synchronously, before this method returns; otherwise the handler runs later from
     * the download task.
     */
    public void SyncCachedFile(final FileMetadata dbx, final boolean bDownload, final OnSyncFileReady handler){
        String cachePath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/DBX" + dbx.getPathDisplay();
        File newFile = new File(cachePath);
        // Cuts the file name off the absolute path, leaving the parent directory with its trailing
        // slash, so that mkdirs creates the whole cache tree.
        File folder = new File(newFile.getAbsolutePath().substring(0,newFile.getAbsolutePath().length() - newFile.getName().length()));
        if (!folder.exists()) {
            folder.mkdirs();
        }

        if(newFile.exists()){
            File oldFile = new File(cachePath);
            Date cacheDate = new Date(oldFile.lastModified());

            // The copy is fresh when the server modification time is not later than the file's
            // last-modified time. A finished download gets a local time later than the server
            // time, so it is reused on later calls until the file changes on the server.
            if( dbx.getServerModified().compareTo(cacheDate) <= 0 ){
                handler.onFileReady(cachePath);
                return;
            }
            else{
                // The stale copy is removed before any download, so the old file can't be returned
                // if the download fails.
                oldFile.delete();
            }
        }

        if(bDownload) {
            // Both outcomes go through onFileReady, so the handler sees only a path or "", and a
            // failed download reports "".
            new DownloadFileTask( cachePath, new OnDownloadReady( ) {
                @Override
                public void onError(Exception e) {
                    handler.onFileReady( "" );
                }

                @Override
                public void onDownloadComplete(String fileName) {
                    handler.onFileReady( fileName );
                }
            } ).execute( dbx );
        }
        else{
            handler.onFileReady( "" );
        }

    }

    /**
     * Uploads the cached copy of dbx. The local path is built from the folder stack, so the stack
     * must point at the folder holding the file when this is called.
     */
    public void SyncDropboxFile(final FileMetadata dbx, final OnUploadReady handler) {
        new UploadFileTask(dbx, handler).execute();
    }

    /**
     * The resulting link, if any, goes to the application's share action, and failures are silent.
     */
    public void QueryShareLink(final FileMetadata dbx){
        new QueryShareLinkTask().execute(dbx);
    }

    public void DeleteFile(FileMetadata metadata, OnDeleteReady handler) {
        new DeleteFileTask(handler).execute(metadata);
    }

    /**
     * Asks for a new shared link to the file. When Dropbox says a shared link already exists, it
     * returns a temporary download link instead. Any other failure returns null, so nothing is
     * shared.
     */
    public class QueryShareLinkTask extends AsyncTask<FileMetadata, Void, String>{
        @Override
        protected String doInBackground(FileMetadata... params)
        {
            String DBXLink;
            FileMetadata dbx = params[0];
            try {
                SharedLinkMetadata sData = m_Client.sharing().createSharedLinkWithSettings(dbx.getPathLower());
                DBXLink = sData.getUrl();
                return DBXLink;

            }
            catch (CreateSharedLinkWithSettingsErrorException e)  // the link may already exist
            {
                if(e.errorValue.isSharedLinkAlreadyExists()){
                    try {
                        GetTemporaryLinkResult tLink = m_Client.files().getTemporaryLink(dbx.getPathLower());
                        return tLink.getLink();
                    }catch (DbxException ee){
                        ee.printStackTrace();
                    }
                }
                else{
                e.printStackTrace();
                }
            }
            catch (DbxException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dbxLink){
            if(dbxLink != null && !dbxLink.isEmpty())
            CFxApplication.GetApplication().ShareString(dbxLink);
        }
    }

    /**
     * Reads the cached file at cacheDir + "/DBX/" + virtual path + "/" + name. For example, [home,
     * Docs] with a.dwg gives ".../DBX/Docs/a.dwg", and at home the empty virtual path gives
     * ".../DBX//a.dwg". It then overwrites the remote file at the metadata's lower-case path.
     */
    class UploadFileTask extends AsyncTask<String, Void, Void> {
        Exception m_Exception;
        OnUploadReady m_Callback;
        FileMetadata m_DbxFile;
        UploadFileTask(FileMetadata dbxFile, OnUploadReady handler){
            m_DbxFile = dbxFile;
            m_Callback = handler;
        }

        /**
         * Any exception caught during the upload, including a missing local file or a null client,
         * is reported as false.
         */
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);
            if (m_Exception != null) {
                m_Callback.onUploadComplete(false);
            }else
            m_Callback.onUploadComplete(true);
        }
        @Override
        protected Void doInBackground(String... arg0) {
            String fileName = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/DBX/" + GetCurrentFolderVirtualPath() + "/" + m_DbxFile.getName();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(fileName);
            } catch (FileNotFoundException e) {
                m_Exception = e;
                return null;
            }

            try {
                m_Client.files().uploadBuilder(m_DbxFile.getPathLower())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inStream);
            } catch (IOException e) {
                m_Exception = e;
            } catch (DbxException e) {
                m_Exception = e;
            } catch (NullPointerException e) {
                m_Exception = e;
            } finally {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "cannot close input stream", e);
                }
            }

            return null;
        }
    }

    /**
     * Writes the remote file into m_ResultPath in 1024-byte chunks. The result is that path on
     * success, or "" on cancellation or error. After a cancellation no exception is recorded, so
     * onDownloadComplete receives "".
     */
    class DownloadFileTask extends AsyncTask<FileMetadata, Void, String> {
        Exception m_Exception;
        OnDownloadReady m_ResultHandler;
        String m_ResultPath;

        DownloadFileTask(String resultLocalPath, OnDownloadReady handler){
            m_ResultPath = resultLocalPath;
            m_ResultHandler = handler;
        }

        protected void onPostExecute(String arg0) {
            super.onPostExecute(arg0);
            if (m_Exception != null) {
                // The partial file is deleted after an error so that SyncCachedFile can't later
                // treat it as a fresh cached copy.
                m_ResultHandler.onError(m_Exception);
                File badFile = new File(m_ResultPath);
                badFile.delete();
            }
            else
                m_ResultHandler.onDownloadComplete(arg0);
        }
        @Override
        protected String doInBackground(FileMetadata... params) {
            FileMetadata metadata = params[0];
            InputStream inStream = null;
            FileOutputStream outStream = null;

            try {
                // Passing the revision downloads exactly the version described by the metadata,
                // even if the file changed after it was listed.
                inStream = m_Client.files().download(metadata.getPathLower(), metadata.getRev()).getInputStream();
                outStream = new FileOutputStream(m_ResultPath);

                byte[] buff = new byte[1024];
                int amount;

                while ((amount = inStream.read(buff)) > 0) {
                    // On cancellation the partial file is closed and deleted, and "" is returned,
                    // so no truncated copy stays in the cache.
                    if (m_bLoadingExternalReferencesCancelled) {
                        outStream.close();
                        File ff = new File(m_ResultPath);
                        ff.delete();
                        return ""; // cancelled: discard the partial file
                    }

                    outStream.write(buff, 0, amount);
                }
                return m_ResultPath;

            }catch (DbxException e) {
                m_Exception = e;
            } catch (IOException e) {
                m_Exception = e;
            } catch (NullPointerException e) {
                m_Exception = e;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    }
                    catch(IOException e)
                    {
                        Log.e(LOG_TAG, "cannot close input stream", e);
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch(IOException e){
                        Log.e(LOG_TAG,"cannot close output stream", e);
                    }
                }
            }

            return "";
        }
    }

    /**
     * Revokes the token on the server and ignores any failure. It then clears the client and the
     * stored token anyway, so the account is unlinked locally even when offline.
     */
    class UnlinkTask extends AsyncTask<String, Void, Void> {
        public UnlinkTask(){}
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);
            CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                m_Client.auth().tokenRevoke();
            }catch (DbxException e) {
            } catch (NullPointerException e) {
            }

            m_Client = null;
            // A null value makes SharedPreferences remove the key, so the next constructor finds
            // no token and creates no client.
            CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".DBX", Context.MODE_PRIVATE)
                    .edit()
                    .putString("access-token", null)
                    .apply();
            return null;
        }
    }

    /**
     * Failures are swallowed, so the callback always runs and can't tell a successful delete from
     * a failed one.
     */
    public class DeleteFileTask extends AsyncTask<FileMetadata, Void, Void> {
        OnDeleteReady m_Callback;
        public DeleteFileTask(OnDeleteReady callback) {
            m_Callback = callback;

        }

        @Override
        protected Void doInBackground(FileMetadata... fileMetadata) {
            try {
                FileMetadata dbxFile = fileMetadata[0];
                m_Client.files().delete(dbxFile.getPathLower());
            }
            catch (DbxException e) {
                e.printStackTrace();
            }
            catch (NullPointerException e){}
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            m_Callback.onDeleteComplete();
        }
    }

    /**
     * success is false when any exception occurred while opening the cached file or uploading it.
     */
    public interface OnUploadReady {
        public void onUploadComplete(boolean success);
    }

    public interface OnDeleteReady {
        public void onDeleteComplete();
    }

    public interface OnDownloadReady{
        public void onDownloadComplete(String localFile);
        public void onError(Exception e);
    }

    public interface OnSyncFileReady{
        /**
         * An empty string means no local copy is available.
         */
        public void onFileReady(String localFile);
    }

    public interface OnConnectedListener {
        public void onConnected(boolean linked);
    }

    /**
     * Lists the given remote path, where "" is the account root. A null client throws
     * NullPointerException, which is caught and passed to onError like a Dropbox error.
     */
    class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {
        Exception m_Exception;
        OnFolderContentReady m_Handler;

        public ListFolderTask(OnFolderContentReady handler){
            m_Handler = handler;
        }

        protected void onPostExecute(ListFolderResult files) {
            super.onPostExecute(files);
            if (m_Exception != null) {
                m_Handler.onError(m_Exception);
            }
            else{
                // Re-format results
                ArrayList<FolderMetadata> folders = new ArrayList<FolderMetadata>();
                ArrayList<FileMetadata> drawings = new ArrayList<FileMetadata>();
                ArrayList<FileMetadata> other = new ArrayList<FileMetadata>();
                // Entries are split by kind with their listing order kept. Files are sorted by the
                // provider's file-type rule, and files of unknown type appear in neither list.
                for(Metadata md : files.getEntries()){
                    if( md instanceof FolderMetadata){
                        folders.add((FolderMetadata)md);
                    }
                    else if( md instanceof FileMetadata){
                        FileMetadata fmd = (FileMetadata)md;

                        switch(CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(fmd.getName()))
                        {
                            case Drawing:
                                drawings.add(fmd);
                                break;

                            case Pdf:
                            case Image:
                            case Other:
                                other.add(fmd);
                                break;
                            default: // Unknown
                                break;
                        }
                    }

                }

                m_Handler.onSuccess(folders, drawings, other);
            }
        }

        @Override
        protected ListFolderResult doInBackground(String... params) {
            ListFolderResult result = null;
            try {
                result = m_Client.files().listFolder(params[0]);
            } catch (DbxException e){
                m_Exception = e;
            } catch (NullPointerException e)
            {
                m_Exception = e;
            }
            return result;
        }
    }

    public interface OnFolderContentReady {
        /**
         * The second list holds the files classed as drawings; the third holds PDFs, images and
         * other files.
         */
        public void onSuccess(ArrayList<FolderMetadata> folders,ArrayList<FileMetadata> files,ArrayList<FileMetadata> others);
        public void onError(Exception error);
    }

    /**
     * Uploads on the calling thread and returns whether it succeeded. It accepts only paths
     * containing "/DBX/", and the remote path is what follows the first "/DBX/", after "//" is
     * collapsed. For example, ".../cache/DBX//Docs/x.pdf" uploads to "/Docs/x.pdf" and overwrites
     * any existing file.
     */
    public boolean UploadNewFile(String filePath){
        if(!filePath.contains("/DBX/"))
            return false;
        FileInputStream inStream = null;
        // Remote path relative to the cache's DBX folder
        String remotePath = (filePath.replaceAll("//","/")).replaceFirst(".*?/DBX/","/");
        try {
            inStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            m_Client.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inStream);
        } catch (Exception e) {
            e.printStackTrace();
            return false ;
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "cannot close input stream", e);
            }
        }
        return true;
    }

    /**
     * Shows a loading dialog without a cancel action around a synchronous upload made through the
     * browser's Dropbox connection, then dismisses the dialog.
     */
    public static boolean UploadReferences(String filePath) {
        Resources res = CFxApplication.GetApplication().getResources();
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(
                res.getString(R.string.loading_title), res.getString(R.string.uploading), null);

        boolean success = CFxApplication.GetApplication().GetBrowser().GetDropbox().UploadNewFile(filePath);

        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();

        return success;
    }

    /**
     * Does nothing when the browser has no Dropbox connection, and logs only when the value
     * actually changes.
     */
    public static void setResolveReferencesCancelled(boolean enable){
        CFxDropboxConnection dropbox = CFxApplication.GetApplication().GetBrowser().GetDropbox();
        if(dropbox != null){
            if(dropbox.m_bLoadingExternalReferencesCancelled != enable){
                dropbox.m_bLoadingExternalReferencesCancelled = enable;
                final String message = enable ? "external references are blocked" : "external references going to be loaded again";
                Log.i("CFxDropboxConnection", message);
            }
        }
    }

    public static boolean getResolveReferencesCancelled(){
        CFxDropboxConnection dropbox = CFxApplication.GetApplication().GetBrowser().GetDropbox();
        return dropbox != null && dropbox.m_bLoadingExternalReferencesCancelled;
    }

    /**
     * Fetches a file referenced by a cached drawing into the cache and returns whether a local
     * copy was obtained. It is synchronized, so one resolution runs at a time, and it returns
     * false at once after a cancellation.
     */
    public static synchronized boolean ResolveReferences(String dwgFilePath, String refFilePath){

        final CFxDropboxConnection dropbox = CFxApplication.GetApplication().GetBrowser().GetDropbox();
        if(dropbox.m_bLoadingExternalReferencesCancelled){ //file loading was explicitly cancelled by the user
            Log.i("CFxDropboxConnection", "previously cancelled, not resolving");
            return false;
        }


        String rootDir = CFxApplication.GetApplication().getCacheDir().getAbsolutePath()+"/DBX";
        // split keeps a leading empty element for an absolute path. The loop below compares that
        // element with the empty first element of rootParts, so the two stay aligned.
        dwgFilePath = dwgFilePath.replace("//","/");

        final String [] linkedParts = dwgFilePath.split("/");
        final String [] rootParts = rootDir.split("/");

        int index = 0;

        String [] lineRootParts = refFilePath.split("/");

        int rootpartLen = rootParts.length;
        List<String> list1 = new ArrayList<>();
        List<String> list2 = new ArrayList<>();
        list1.addAll(Arrays.asList(linkedParts));
        list2.addAll(Arrays.asList(lineRootParts));
        // Drops "." segments. For example, "./ref.dwg" becomes just ["ref.dwg"] and so takes the
        // bare-name branch.
        for(int i = list1.size()-1; i >= 0; i--)
            if(list1.get(i).equals("."))
                list1.remove(i);
        Resources res = CFxApplication.GetApplication().getResources();
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(
                res.getString(R.string.loading_title), res.getString(R.string.downloading), new CFxLoadingDialog.OnCancelListener(){
                    @Override
                    public void onCancelled(){
                        // Cancelling sets the flag. The running download stops at its next chunk,
                        // and later resolutions return false until the flag is reset.
                        dropbox.m_bLoadingExternalReferencesCancelled = true;
                        Log.i(LOG_TAG, "cancelling referenced file loading");
                    }
                });


        // True when the reference is a bare file name. The folder to search then comes from
        // refFilePath; otherwise it comes from the reference's own path. This is decided before
        // the cache root is stripped.
        boolean isFullPath = (list1.size() == 1);
        // Strip the local cache root from both paths
        for(int i=0;i<rootpartLen;i++){
            final String parent = rootParts[i];
            if(parent.contentEquals(list2.get(0)))
            {
                list2.remove(0);
            }

            if(isFullPath == false && parent.contentEquals(list1.get(0)))
            {
                list1.remove(0);
            }
        }


        String queryPath = "";
        String sharedPart = "";


        // Builds the parent folder as "/"-joined segments without the last one. For example,
        // ["Docs", "ref.dwg"] gives queryPath "/Docs", and a single segment gives "", the root.
        if(isFullPath)
        {
            for(;index<list2.size();++index)
            {
                final String path = list2.get(index);
                if (index == list2.size() - 1)
                    queryPath = sharedPart;

                sharedPart += "/" + path;
            }
        }
        else
        {
            for(;index<list1.size();++index)
            {
                final String path = list1.get(index);
                if (index == list1.size() - 1)
                    queryPath = sharedPart;

                sharedPart += "/" + path;
            }
        }

        // The name to find is always the last segment of the reference, even when the folder came
        // from refFilePath.
        final String dbReferencedFileName = list1.get(list1.size()-1);

        // A mutable holder, because the anonymous callbacks can only capture effectively final
        // locals.
        class ResultHelper{ public boolean bResolved = false; }
        final ResultHelper res1 = new ResultHelper();

        // Every callback path resumes exactly once: after the sync result when the file is found,
        // or immediately when it is missing or the listing fails.
        final WaitObject wait = new WaitObject();

        dropbox.QueryFolderContent(queryPath, new OnFolderContentReady() {
            @Override
            public void onSuccess(ArrayList<FolderMetadata> folders, ArrayList<FileMetadata> files, ArrayList<FileMetadata> others) {
                boolean bFound = false;
                // Only the third list is searched, so a match must not be classed as a drawing.
                for (FileMetadata dbx : others) {
                    // If it's a referenced file
                    if(dbx.getName().equals(dbReferencedFileName)){
                        bFound = true;
                        dropbox.SyncCachedFile(dbx, true, new OnSyncFileReady() {
                            @Override
                            public void onFileReady(String localFile) {
                                // An empty path, from a failed or cancelled download, counts as
                                // unresolved.
                                res1.bResolved = !localFile.isEmpty();
                                wait.resume();
                            }
                        });
                        break;
                    }
                }

                if(!bFound)
                {
                    wait.resume();
                }
            }

            @Override
            public void onError(Exception error) {
                wait.resume();
            }
        });

        // Waits here until one of the callbacks above resumes it, then closes the dialog and
        // returns the recorded result.
        wait.suspend();
        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();

        return res1.bResolved;
    }

}

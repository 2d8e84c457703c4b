package com.pelvaria.ares;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.User;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxGoogleDriveContentProvider;
import com.pelvaria.filebrowser.CFxGoogleDriveDrawing;
import com.pelvaria.filebrowser.CFxSeparator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * Google Drive for the file browser, the counterpart of CFxDropboxConnection, on the Drive v2
 * client. The service's root URL is the setting R.string.gdrive_root_url.
 *
 * Signing in is a plain stand-in with no Google sign-in service and no OAuth: the account comes
 * from the platform's account picker (request REQUEST_GOOGLE_ACCOUNT), the Drive permission is
 * confirmed in the same picker limited to that account (request REQUEST_GOOGLE_NEED_PERMISSION),
 * and the browser then calls FinishConnection. The requests carry no credentials.
 *
 * The app's files live in a folder named after the app in the Drive root. A Drive file is cached
 * as <cache>/GDR/<id>.<ext>; a document is opened from the working copy <cache>/GDR/<name> (the
 * title after its last '/', or the id when that is empty, "." or ".."), which
 * carries the file attribute "gdriveFileId" so that cleanupCacheCopies can delete it.
 */
public class CFxGoogleDriveConnection
{
    private static final String LOG_TAG = "CFxGoogleDriveConnection";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String WORKING_COPY_ATTR = "gdriveFileId";

    private Activity m_ParentActivity;
    private volatile Drive m_Service = null;
    private volatile String m_sAccountName = null;
    private volatile String m_sAppFolderId = "";
    private volatile boolean m_bConnecting = false;
    private OnConnectedListener m_ConnectedListener;
    private final Stack<File> m_FolderStack = new Stack<>();

    public interface OnConnectedListener
    {
        /**
         * fileuri is the id of the app's folder, the URI of the Drive root entry.
         */
        public void onConnected(String fileuri, boolean bLinked);
    }

    public interface OnSyncFileReady
    {
        /**
         * localFile is the working copy's path, or null when nothing usable is cached.
         */
        public void onFileReady(String localFile);
    }

    public CFxGoogleDriveConnection()
    {
    }

    /**
     * A stored account and app folder restore the link without a new sign-in.
     */
    public void Create(Activity activity)
    {
        m_ParentActivity = activity;
        SharedPreferences prefs = GetPreferences();
        String accountName = prefs.getString("account-name", null);
        String appFolderId = prefs.getString("app-folder-id", null);
        if (accountName != null && appFolderId != null)
        {
            m_sAccountName = accountName;
            m_sAppFolderId = appFolderId;
            m_Service = BuildService();
        }
    }

    private static SharedPreferences GetPreferences()
    {
        return CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".GDR", Context.MODE_PRIVATE);
    }

    private Drive BuildService()
    {
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(m_ParentActivity.getString(R.string.gdrive_root_url))
                .setApplicationName(m_ParentActivity.getString(R.string.app_name))
                .build();
    }

    public boolean IsLinked()
    {
        return m_Service != null;
    }

    public boolean IsConnecting()
    {
        return m_bConnecting;
    }

    /**
     * "" until the app's folder is known.
     */
    public String GetAppFolderId()
    {
        return m_sAppFolderId;
    }

    public void SetOnConnectedListener(OnConnectedListener listener)
    {
        m_ConnectedListener = listener;
    }

    private void NotifyConnected(boolean bLinked)
    {
        OnConnectedListener listener = m_ConnectedListener;
        if (listener != null)
            listener.onConnected(m_sAppFolderId, bLinked);
    }

    /**
     * Starts linking with the account picker; the answer comes to the browser's onActivityResult.
     */
    public void Connect()
    {
        m_bConnecting = true;
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE}, false, null, null, null, null);
        m_ParentActivity.startActivityForResult(intent, CFxFileBrowser.REQUEST_GOOGLE_ACCOUNT);
    }

    /**
     * Takes the picked account and asks for the Drive permission: the picker again, limited to
     * that account and naming the access asked for. OK or Back come to onActivityResult.
     */
    public void SetAccountName(String accountName)
    {
        m_sAccountName = accountName;
        Account account = new Account(accountName, ACCOUNT_TYPE);
        ArrayList<Account> allowed = new ArrayList<>();
        allowed.add(account);
        String prompt = m_ParentActivity.getString(R.string.gdrive_permission_prompt, m_ParentActivity.getString(R.string.app_name));
        Intent intent = AccountManager.newChooseAccountIntent(account, allowed, new String[]{ACCOUNT_TYPE}, true, prompt, null, null, null);
        m_ParentActivity.startActivityForResult(intent, CFxFileBrowser.REQUEST_GOOGLE_NEED_PERMISSION);
    }

    /**
     * Ends the connection attempt; the waiting listener learns whether Drive is linked.
     */
    public void SetConnected(boolean bConnected)
    {
        m_bConnecting = false;
        NotifyConnected(bConnected && IsLinked());
    }

    /**
     * Runs on a background thread once the permission prompt is answered. With the permission,
     * the app's folder is found or created, and the account and folder are stored.
     */
    public void FinishConnection(boolean bConnected)
    {
        boolean bLinked = false;
        if (bConnected && m_sAccountName != null)
        {
            Drive service = BuildService();
            try
            {
                String appFolderId = CreateAppFolder(service);
                m_sAppFolderId = appFolderId;
                m_Service = service;
                GetPreferences().edit()
                        .putString("account-name", m_sAccountName)
                        .putString("app-folder-id", appFolderId)
                        .apply();
                bLinked = true;
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "cannot reach Google Drive", e);
            }
        }

        CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "Link", bLinked ? "Success" : "Failed");
        CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Link");
        SetConnected(bLinked);
    }

    /**
     * Unlinks: forgets the account and the app's folder, and shows the start list again.
     */
    public void Disconnect()
    {
        m_Service = null;
        m_sAccountName = null;
        m_sAppFolderId = "";
        m_FolderStack.clear();
        GetPreferences().edit().clear().apply();
        CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Unlink");
        CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
    }

    /**
     * The id of the folder named after the app in the Drive root, made when it is missing.
     */
    private String CreateAppFolder(Drive service) throws IOException
    {
        String name = m_ParentActivity.getString(R.string.app_name);
        String query = "title = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType = '" + FOLDER_MIME_TYPE
                + "' and 'root' in parents and trashed = false";
        FileList found = service.files().list().setQ(query).execute();
        if (found.getItems() != null && !found.getItems().isEmpty())
            return found.getItems().get(0).getId();

        File folder = new File()
                .setTitle(name)
                .setMimeType(FOLDER_MIME_TYPE)
                .setParents(Collections.singletonList(new ParentReference().setId("root")));
        return service.files().insert(folder).execute().getId();
    }

    /**
     * Makes sure the app's folder still exists, in the background.
     */
    public void ExecCreateAppFolderTask()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Drive service = m_Service;
                if (service == null)
                    return null;
                try
                {
                    String appFolderId = CreateAppFolder(service);
                    if (!appFolderId.equals(m_sAppFolderId))
                    {
                        m_sAppFolderId = appFolderId;
                        GetPreferences().edit().putString("app-folder-id", appFolderId).apply();
                    }
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "cannot check the app folder", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the Drive user in the header of the listing, as the Box connection does with its
     * login. The account name stands in when Drive does not name the user.
     */
    public void ExecUserInfoTask()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String name = m_sAccountName;
                try
                {
                    About about = m_Service.about().get().execute();
                    User user = about.getUser();
                    if (user != null && user.getEmailAddress() != null)
                        name = user.getEmailAddress();
                    else if (about.getName() != null)
                        name = about.getName();
                }
                catch (IOException | NullPointerException e)
                {
                    Log.e(LOG_TAG, "cannot read the user info", e);
                }
                return name;
            }

            @Override
            protected void onPostExecute(String name)
            {
                CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                CFxFileList list = browser.GetFileList();
                if (name == null || !(list.GetProvider() instanceof CFxGoogleDriveContentProvider))
                    return;
                if (!list.isEmpty() && list.getItem(0) instanceof CFxSeparator)
                {
                    list.getItem(0).SetFileUri(name);
                    browser.NotifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // The folder stack holds the Drive folders opened from the app's folder; null stands for the
    // app's folder itself.

    public void PushFolder(File folder)
    {
        m_FolderStack.push(folder);
    }

    /**
     * Returns null on an empty stack instead of throwing.
     */
    public File PopFolder()
    {
        try
        {
            return m_FolderStack.pop();
        }
        catch (EmptyStackException e)
        {
            return null;
        }
    }

    public File PeekFolder()
    {
        try
        {
            return m_FolderStack.peek();
        }
        catch (EmptyStackException e)
        {
            return null;
        }
    }

    /**
     * The entry below the top, or null (the app's folder) when there are fewer than two.
     */
    public File PeekFolderParent()
    {
        return (m_FolderStack.size() > 1) ? m_FolderStack.get(m_FolderStack.size() - 2) : null;
    }

    /**
     * Lists the folder's files and subfolders that are not trashed, in the background. A failure
     * hands on an empty list, so the listing still finishes.
     */
    public void QueryFolder(final String folderId, final CFxGoogleDriveContentProvider.OnResultReady handler)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                List<File> items = new ArrayList<>();
                try
                {
                    Drive.Files.List request = m_Service.files().list().setQ("'" + folderId + "' in parents and trashed = false");
                    do
                    {
                        FileList page = request.execute();
                        if (page.getItems() != null)
                            items.addAll(page.getItems());
                        request.setPageToken(page.getNextPageToken());
                    }
                    while (request.getPageToken() != null && !request.getPageToken().isEmpty());
                }
                catch (IOException | NullPointerException e)
                {
                    Log.e(LOG_TAG, "cannot list folder " + folderId, e);
                    items.clear();
                }
                handler.onResultReady(items);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String GetCacheFolder()
    {
        return CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/GDR";
    }

    /**
     * <cache>/GDR/<id>.<ext>, the ext taken from the title as CFxGoogleDriveDrawing does.
     */
    private static String GetCacheCopyPath(File file)
    {
        String title = file.getTitle();
        String ext = title.substring(title.lastIndexOf('.') + 1);
        return GetCacheFolder() + "/" + file.getId() + "." + ext;
    }

    private static String GetWorkingCopyPath(File file)
    {
        String name = file.getTitle().substring(file.getTitle().lastIndexOf('/') + 1);
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            name = file.getId();
        return GetCacheFolder() + "/" + name;
    }

    /**
     * The cached copy of the file, or null when it was never downloaded.
     */
    public java.io.File QueryCachedFile(File file)
    {
        java.io.File cache = new java.io.File(GetCacheCopyPath(file));
        return cache.exists() ? cache : null;
    }

    /**
     * Brings the cached copy up to date (downloading only with bDownload) and makes the working
     * copy from it. Returns the working copy's path, or null.
     */
    private String SyncFile(File file, boolean bDownload)
    {
        java.io.File cache = new java.io.File(GetCacheCopyPath(file));
        cache.getParentFile().mkdirs();

        // The cached copy is kept while Drive's modified date is no later than the copy's own
        // date; a fresh download stamps the copy with the download time.
        boolean bFresh = cache.exists() && file.getModifiedDate() != null
                && file.getModifiedDate().getValue() <= cache.lastModified();
        if (!bFresh)
        {
            if (!bDownload)
                return null;
            try
            {
                OutputStream out = new FileOutputStream(cache);
                try
                {
                    m_Service.files().get(file.getId()).executeMediaAndDownloadTo(out);
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException | NullPointerException e)
            {
                Log.e(LOG_TAG, "cannot download " + file.getTitle(), e);
                cache.delete();
                return null;
            }
        }

        java.io.File copy = new java.io.File(GetWorkingCopyPath(file));
        if (!copy.equals(cache))
        {
            try
            {
                CopyFile(cache, copy);
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "cannot copy " + cache + " to " + copy, e);
                copy.delete();
                return null;
            }
        }
        CFxFileAttributes.getInstance().setxattr(copy.getAbsolutePath(), WORKING_COPY_ATTR, file.getId());
        return copy.getAbsolutePath();
    }

    private static void CopyFile(java.io.File source, java.io.File dest) throws IOException
    {
        InputStream in = new FileInputStream(source);
        try
        {
            OutputStream out = new FileOutputStream(dest);
            try
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Makes the working copy in the background; the handler gets it there (null on failure).
     */
    public void SyncCachedFile(final File file, final boolean bDownload, final OnSyncFileReady handler)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                handler.onFileReady(SyncFile(file, bDownload));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads when needed and hands the working copy to the handler, on a background thread;
     * null when the file could not be had.
     */
    public void QueryFile(final File file, final CFxGoogleDriveDrawing.OnFileReady handler)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                String path = SyncFile(file, true);
                handler.onReady(path != null ? new java.io.File(path) : null);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the saved working copy as the file's new content. The handler gets the updated
     * entry (null on failure) on a background thread, so a caller may wait for it on the UI
     * thread.
     */
    public void QueryFileSave(final File file, final String fileName, final CFxGoogleDriveDrawing.OnFileUploaded handler)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                File updated = null;
                try
                {
                    java.io.File local = new java.io.File(fileName);
                    String mimeType = (file.getMimeType() != null) ? file.getMimeType() : "application/octet-stream";
                    Drive.Files.Update update = m_Service.files().update(file.getId(), null, new FileContent(mimeType, local));
                    // One plain request: no resumable session and no gzip.
                    update.getMediaHttpUploader().setDirectUploadEnabled(true);
                    update.setDisableGZipContent(true);
                    updated = update.execute();
                    // The cached copy takes the saved content, so the next open needs no
                    // download.
                    CopyFile(local, new java.io.File(GetCacheCopyPath(updated)));
                }
                catch (IOException | NullPointerException e)
                {
                    Log.e(LOG_TAG, "cannot upload " + fileName, e);
                }
                handler.onReady(updated);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the file on Drive and its local copies, then lists the folder again.
     */
    public void QueryRemoveFile(final File file)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    m_Service.files().delete(file.getId()).execute();
                    new java.io.File(GetCacheCopyPath(file)).delete();
                    String copy = GetWorkingCopyPath(file);
                    new java.io.File(copy).delete();
                    CFxFileAttributes.getInstance().delete(copy);
                }
                catch (IOException | NullPointerException e)
                {
                    Log.e(LOG_TAG, "cannot delete " + file.getTitle(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v)
            {
                CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
                CFxFileBrowserContentProvider provider = list.GetProvider();
                if (provider instanceof CFxGoogleDriveContentProvider)
                    list.Rebuild();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads a file saved under <cache>/GDR as a new file of the folder shown, on the calling
     * thread. It becomes a working copy of the new Drive file. Any failure, including not being
     * linked, yields false.
     */
    public boolean UploadNewFile(String filePath)
    {
        java.io.File local = new java.io.File(filePath);
        File folder = PeekFolder();
        String parentId = (folder != null) ? folder.getId() : m_sAppFolderId;
        File metadata = new File()
                .setTitle(local.getName())
                .setParents(Collections.singletonList(new ParentReference().setId(parentId)));
        try
        {
            Drive.Files.Insert insert = m_Service.files().insert(metadata, new FileContent("application/octet-stream", local));
            insert.getMediaHttpUploader().setDirectUploadEnabled(true);
            insert.setDisableGZipContent(true);
            File created = insert.execute();
            CFxFileAttributes.getInstance().setxattr(local.getAbsolutePath(), WORKING_COPY_ATTR, created.getId());
        }
        catch (IOException | NullPointerException e)
        {
            Log.e(LOG_TAG, "cannot upload " + filePath, e);
            return false;
        }
        return true;
    }

    /**
     * Deletes the working copies under <cache>/GDR; the cached copies stay.
     */
    public static void cleanupCacheCopies()
    {
        java.io.File[] files = new java.io.File(GetCacheFolder()).listFiles();
        if (files == null)
            return;
        CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        for (java.io.File file : files)
        {
            String path = file.getAbsolutePath();
            if (attrs.getxattr(path, WORKING_COPY_ATTR) != null)
            {
                file.delete();
                attrs.delete(path);
            }
        }
    }
}

/*
 * Lists one Google Drive folder for the file list and pushes saved files back to Drive. Populate
 * returns a list holding only a header separator and starts an asynchronous folder query.
 * OnResultReady later appends folders and files to that same list on the UI thread, refills the
 * browser's file list and signals the end of the refresh. m_bDone is set by FreeResources and
 * cleared after each query starts, so results that arrive for a dropped provider are ignored.
 * Files found are also kept in m_Drawings so OnFileSaved can match a saved cache file to its Drive
 * entry.
 */
package com.pelvaria.filebrowser;

import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxGoogleDriveConnection;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class CFxGoogleDriveContentProvider extends CFxFileBrowserContentProvider
{
    final static String LOG_TAG = "CFxGglDrvCntPrv";

    String m_FodlerUri;
    boolean m_bDone;
    CFxFileBrowserItem m_BackFolder;
    List<CFxGoogleDriveDrawing> m_Drawings;

    public CFxGoogleDriveContentProvider(String uri)
    {
        m_FodlerUri = uri;
    }

    public class OnResultReady
    {
        CFxGoogleDriveContentProvider m_Provider;
        List<CFxFileBrowserItem> m_items;

        public OnResultReady(CFxGoogleDriveContentProvider provider)
        {
            this(new Vector<CFxFileBrowserItem>(), provider);
        }
        public OnResultReady(List<CFxFileBrowserItem> items, CFxGoogleDriveContentProvider provider)
        {
            m_Provider = provider;
            m_items = items;
        }

        public void onResultReady(List<com.google.api.services.drive.model.File> items)
        {

            // This is checked here and again on the UI thread, since the provider can be freed
            // while the runnable waits to run.
            if (m_Provider.m_bDone)
                return;

            final List<com.google.api.services.drive.model.File> result = items;
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

            browser.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_Provider.m_bDone)
                        return;
                    CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

                    m_Drawings = new Vector<CFxGoogleDriveDrawing>();
                    CFxFileList files = browser.GetFileList();
                    CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Browse");
                    for (com.google.api.services.drive.model.File item : result)
                    {
                        // Folders are recognised by the Drive folder MIME type, not by their name.
                        if (item.getMimeType().compareToIgnoreCase("application/vnd.google-apps.folder") == 0)
                        {
                            m_items.add(new CFxGoogleDriveFolder(item));
                            continue;
                        }

                        CFxFileBrowserContentProvider.CFxFileType type = GetFileType(item.getTitle());

                        // Only the four listed types become drawing entries; any other type, such
                        // as Unsupported, is left out of both lists.
                        switch (type)
                        {
                            case Drawing:
                            case Image:
                            case Pdf:
                            case Other:
                                CFxGoogleDriveDrawing googleDriveDrawing = new CFxGoogleDriveDrawing(item);
                                m_Drawings.add(googleDriveDrawing);
                                m_items.add(googleDriveDrawing);
                        }
                    }
                    // addAll goes through the file list's own filter, and m_items still starts
                    // with the header separator added in Populate.
                    files.clear();
                    files.addAll(m_items);
                    OnRefreshFinished();
                }
            });
        }
    }

    @Override
    List<CFxFileBrowserItem> Populate()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        CFxGoogleDriveConnection drive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

        List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();

        String title = browser.getResources().getString(R.string.file_browser_google);
        // At the app folder the back entry leads to the top-level storage list; elsewhere it leads
        // to the parent folder the connection reports.
        if(m_FodlerUri.compareTo(drive.GetAppFolderId()) == 0)
        {
            m_BackFolder = new CFxStorageFolder("", true);
            drive.ExecUserInfoTask();
        }
        else
        {
            m_BackFolder = new CFxGoogleDriveFolder(drive.PeekFolderParent(), true);
            title = drive.PeekFolder().getTitle();
        }

        items.add(new CFxSeparator(title, R.drawable.ic_google_drive));

        // When Drive is not linked, no query starts and null is returned instead of the header
        // list.
        if(!drive.IsLinked())
            return null;

        drive.QueryFolder(m_FodlerUri, new OnResultReady(items, this));
        CFxApplication.GetApplication().GetAnalytics().logContent("Accessing Storage", "Storage", "GoogleDrive");
        CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Access Storage");

        // The flag is cleared only after the query is started, so results for this provider are
        // accepted until FreeResources sets it.
        m_bDone = false;

        return items;
    }

    public String GetBackFolder()
    {
        return m_FodlerUri;
    }

    @Override
    public void  OnFileSaved(String fileName)
    {
        // Only the last path segment is compared; for example, "/x/GDR/plan.dwg" is matched by an
        // entry named "plan.dwg".
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);

        for (CFxGoogleDriveDrawing item : m_Drawings)
        {
            if (item.GetDisplayName().equals(name))
            {
                // A matched entry returns here whether or not SyncOnSave uploaded; the cached path
                // is recorded only when it did.
                if (item.SyncOnSave(fileName))
                    item.m_CachedFileName = fileName;
                return;
            }
        }
        CFxGoogleDriveConnection drive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

        String title = CFxApplication.GetApplication().getResources().getString(R.string.saving);
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(name, title, null);
        // A name with no matching entry is uploaded as a new Drive file, and the folder is queried
        // again so the file appears.
        drive.UploadNewFile(fileName);
        Log.d(LOG_TAG, "File going to be uploaded as new file: " + fileName);
        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
        Populate();
    }

    @Override
    public void FreeResources()
    {
        super.FreeResources();
        m_bDone = true;
    }

    @Override
    public CFxFileBrowserItem GetBackButton()
    {
        return m_BackFolder;
    }

    @Override
    public String GetLocalPath()
    {
        return (CFxApplication.GetApplication()).getCacheDir().getAbsolutePath() + File.separatorChar + "GDR";
    }
}

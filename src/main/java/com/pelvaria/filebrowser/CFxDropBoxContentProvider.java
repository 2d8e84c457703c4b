/*
 * Supplies the file browser with the contents of one Dropbox folder, named by the path string
 * given at construction. Populate returns a list holding only a header separator at once, then
 * asks the Dropbox connection to list the folder; when the reply arrives it builds folder and file
 * items, replaces the file list's contents with them and signals that the refresh finished.
 * Drawings built from the reply's main file list are kept in m_Drawings so FreeResources and
 * OnFileSaved can reach them. OnFileSaved either resyncs a matching cached drawing or uploads the
 * saved file as new and repopulates.
 */
package com.pelvaria.filebrowser;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CFxDropBoxContentProvider extends CFxFileBrowserContentProvider
{
    /**
     * Dropbox path listed by this provider; the empty string stands for the Dropbox root. The
     * reply callback compares it with the active provider's path to drop stale replies.
     */
    String m_Path;
    public String getPath()
    {
        return m_Path;
    }

    /**
     * Drawings from the last reply's main file list only; items built from otherFiles are not kept
     * here. Null until the first Populate call.
     */
    private List<CFxDropBoxDrawing> m_Drawings;

    /**
     * Back item chosen by Populate: a storage folder at the root, otherwise a Dropbox back folder
     * taken from the connection.
     */
    CFxFileBrowserItem m_BackFolder;

    public CFxDropBoxContentProvider(String path)
    {
        m_Path = path;
    }

    @Override
    List<CFxFileBrowserItem> Populate()
    {
        // Items from an earlier Populate are freed before the list is replaced, so repeated
        // refreshes do not hold on to old drawings.
        if(m_Drawings != null)
        {
            for(CFxDropBoxDrawing drawing : m_Drawings)
            {
                drawing.Free();
            }

            m_Drawings.clear();
        }
        m_Drawings = new Vector<>();

        final List<CFxFileBrowserItem> items = new Vector<>();

        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        CFxDropboxConnection connection = browser.GetDropbox();

        String parentFolderName = browser.getResources().getString(R.string.file_browser_dropbox);
        // At the root the back item leads to the storage folder and the header keeps the generic
        // Dropbox label; deeper down the header shows the folder on top of the connection's folder
        // stack.
        if("".equals(m_Path))
        {
            m_BackFolder = new CFxStorageFolder("", true);
        }
        else
        {
            m_BackFolder = new CFxDropBoxBackFolder(connection.GetBackFolder());
            parentFolderName = connection.PeekFolder().getName();
        }

        CFxSeparator folderName = new CFxSeparator(parentFolderName, R.drawable.dropbox_logo);
        items.add(folderName);

        // The callback adds to the same items list returned below, so the caller first gets only
        // the separator and the full list reaches the UI through fileList.addAll.
        connection.QueryFolderContent(m_Path, new CFxDropboxConnection.OnFolderContentReady()
        {
            @Override
            public void onSuccess(ArrayList<FolderMetadata> folders, ArrayList<FileMetadata> files, ArrayList<FileMetadata> otherFiles)
            {
                CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
                CFxFileBrowserContentProvider contentProvider = fileList.GetProvider();

                if(!(contentProvider instanceof CFxDropBoxContentProvider))
                    return;

                // if the provider is not the same as the one which initiated the call, discard the response.
                // It can happen that this is no longer the active provider if the page was changed fast enough
                if(!((CFxDropBoxContentProvider)contentProvider).getPath().contentEquals(m_Path))
                    return;

                CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Browse");

                for(FolderMetadata folder : folders)
                {
                    CFxDropBoxFolder item = new CFxDropBoxFolder(folder);
                    items.add(item);
                }

                for(FileMetadata fileMetadata : files)
                {
                    CFxDropBoxDrawing drawing = new CFxDropBoxDrawing(fileMetadata);
                    items.add(drawing);
                    m_Drawings.add(drawing);
                }

                for(FileMetadata fileMetadata : otherFiles)
                {
                    CFxDropBoxDrawing file = new CFxDropBoxDrawing(fileMetadata);
                    items.add(file);
                }

                // The whole list is replaced, including the separator added before the query, so
                // the header stays first.
                fileList.clear();
                fileList.addAll(items);

                OnRefreshFinished();
            }

            @Override
            public void onError(Exception e)
            {
                // Falls back to the exception's toString when it has no localized message.
                String text = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                Toast.makeText(CFxApplication.GetApplication(), text, Toast.LENGTH_LONG).show();
                // The refresh listener is told on failure too, so whatever waits on the refresh is
                // released.
                OnRefreshFinished();
            }
        });
        return items;
    }

    @Override
    public void FreeResources()
    {
        // Expects Populate to have run, since m_Drawings is created there.
        for(CFxDropBoxDrawing drawing : m_Drawings)
        {
            drawing.Free();
        }

        m_Drawings.clear();
    }

    @Override
    public void OnFileSaved(String newlySavedFileName)
    {
        // Keeps the part after the last '/', e.g. "/cache/DBX/plans/a.dwg" gives "a.dwg"; a name
        // without '/' stays whole because lastIndexOf returns -1 and -1+1 is 0.
        String savedFileBaseName = newlySavedFileName.substring(newlySavedFileName.lastIndexOf('/')+1);
        for(CFxDropBoxDrawing drawing : m_Drawings) //check if the saved file is among the cached items and resync to dbx
        {
            if(drawing.GetDisplayName().equals(savedFileBaseName))
            {
                // On a name match the cached path is updated only when SyncOnSave did the upload;
                // either way the method returns, so a listed file is never uploaded as new.
                if(drawing.SyncOnSave(newlySavedFileName))
                    drawing.m_CachedFileName = newlySavedFileName;
                return;
            }
        }

        // the file is not among the dbx files, so upload it to dbx
        CFxApplication application = CFxApplication.GetApplication();
        CFxDropboxConnection connection = application.GetBrowser().GetDropbox();

        String message = application.getResources().getString(R.string.saving);
        application.GetActiveDocument().showLoadingDialog(savedFileBaseName, message, null);
        connection.UploadNewFile(newlySavedFileName);
        application.GetActiveDocument().dismissLoadingDialog();

        // Repopulates so the newly uploaded file shows up in the list.
        Populate();
    }

    @Override
    public CFxFileBrowserItem GetBackButton()
    {
        return m_BackFolder;
    }

    @Override
    public String GetLocalPath()
    {
        // Local mirror of the current Dropbox folder: the app cache directory, then "DBX", then
        // the connection's current virtual path.
        String localPath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath()+File.separatorChar+"DBX"+File.separatorChar;
        return localPath+CFxApplication.GetApplication().GetBrowser().GetDropbox().GetCurrentFolderVirtualPath();
    }
}

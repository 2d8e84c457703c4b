/*
 * Represents a Dropbox subfolder as a browser row. A click pushes the folder onto the connection's
 * folder stack, gives the list a new content provider for the folder's lowercase path and rebuilds
 * it, which is how browsing goes one level down. Folders show an open icon and arrow, and have no
 * menu, size, date or local save.
 */
package com.pelvaria.filebrowser;

import android.view.View;
import android.widget.ImageView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.io.File;

public class CFxDropBoxFolder extends CFxFileBrowserItem
{
    /**
     * Null after the no-argument constructor; OnClick, GetDisplayName and GetFullPathName
     * dereference it.
     */
    FolderMetadata m_Path;
    public CFxDropBoxFolder()
    {
        super("");
        m_Path = null;
    }

    public CFxDropBoxFolder(FolderMetadata path)
    {
        super(path.getName());
        m_Path = path;
    }

    View m_View;
    @Override
    public void OnClick()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        CFxDropboxConnection dropbox = browser.GetDropbox();
        // Pushed before the new provider is set and the list rebuilt, since a non-root provider's
        // Populate reads its header name from PeekFolder.
        dropbox.PushFolder(m_Path);
        CFxFileList list = browser.GetContentAdapter();
        list.SetProvider(new CFxDropBoxContentProvider(m_Path.getPathLower()));
        list.Rebuild();
    }

    @Override
    public void SetData(View view)
    {
        m_View = view;
        view.setOnClickListener(this);

        m_Filename.setVisibility(View.VISIBLE);
        m_Preview.setVisibility(View.VISIBLE);
        m_FileProperties.setVisibility(View.GONE);
        m_Progressor.setVisibility(View.GONE);
        m_arrow.setVisibility(View.VISIBLE);

        // CENTER draws the folder icon at its own size, unlike the FIT_CENTER used for file
        // previews.
        m_Preview.setScaleType(ImageView.ScaleType.CENTER);
        m_Preview.setImageResource(R.drawable.open);
    }

    @Override
    public String GetDisplayName()
    {
        return m_Path.getName();
    }

    @Override
    public String GetFullPathName()
    {
        String fullPathName = CFxApplication.GetApplication().getCacheDir().getAbsolutePath()+ File.separator+"DBX"+m_Path.getPathDisplay();
        return fullPathName;
    }

    @Override
    public long GetSize()
    {
        return 0;
    }

    @Override
    boolean HasMenu()
    {
        return false;
    }

    @Override
    public String[] GetMenu()
    {
        return null;
    }

    @Override
    public void OnMenuAction(int actionIdx)
    {

    }

    @Override
    public void SaveLocal()
    {

    }

    @Override
    public String GetLastModified()
    {
        return "";
    }

    @Override
    public boolean IsFolder()
    {
        return true;
    }

}

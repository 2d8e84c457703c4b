/*
 * A list item for a storage folder in the file browser: tapping it points the browser's content
 * adapter at a new CFxStorageContentProvider for this folder and rebuilds the list, and SetData
 * shapes the shared row view for folders. Paths under the app's drawing path must pass a
 * storage-permission check before they open. The folder menu offers deletion, which removes the
 * directory tree depth-first and drops the entry from the adapter only once the directory is gone.
 */
package com.pelvaria.filebrowser;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.R;

import com.pelvaria.ares.CFxApplication;

import java.io.File;

public class CFxStorageFolder extends CFxFileBrowserItem
{
    /**
     * When true the row acts as a back entry: it shows the back icon and may show the start-page
     * label instead of the folder name.
     */
    boolean m_bReturnToParent = false;

    public CFxStorageFolder(String fileUri)
    {
        super(fileUri);
    }

    public CFxStorageFolder(String fileUri, boolean bReturnToParent)
    {
        super(fileUri);
        m_bReturnToParent = bReturnToParent;
    }

    @Override
    public void OnClick()
    {
        CFxFileList adapter = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
        CFxStorageContentProvider provider = new CFxStorageContentProvider( GetFileUri() );

       String filePath = GetFileUri();
       String mainPath = CFxApplication.GetApplication().GetDrawingPath();

        // contains is a substring test, so with drawing path /x/App/Drawings a folder
        // /x/App/Drawings/sub matches, while a folder outside it opens with no check.
        if (filePath.contains(mainPath))// folders below the drawing path need the storage permission first
        {
            // The listing is switched only when the check returns 0; any other result leaves the
            // current list unchanged on this click.
            if (CFxApplication.GetApplication().GetBrowser().CheckWriteExternalStoragePermission(this, 4 )==0)
            {
                adapter.SetProvider( provider );
                adapter.Rebuild();
            }
        }
        else
        {
            adapter.SetProvider( provider );
            adapter.Rebuild();
        }

    }

    @Override
    public void SetData( View v )
    {
        v.setOnClickListener( this );

        m_Filename.setVisibility( View.VISIBLE );
        m_Preview.setVisibility( View.VISIBLE );

        m_FileProperties.setVisibility( View.GONE );
        m_Progressor.setVisibility( View.GONE );

        // hide this menu in the root folder
        String Drawings = CFxApplication.GetApplication().getResources().getString(R.string.app_name);//Name of our folder
        String DrawingsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + Drawings + "/Drawings";

        // This is an exact, case-insensitive match. For example, with external storage at
        // /storage/emulated/0 the root is /storage/emulated/0/<app_name>/Drawings. In the root the
        // menu is hidden and the arrow shown, and elsewhere the reverse.
        boolean isInRoot = (0 == this.GetFileUri().compareToIgnoreCase( DrawingsPath ) );

        m_Menu.setVisibility( isInRoot ? View.GONE : View.VISIBLE);
        m_arrow.setVisibility( isInRoot ? View.VISIBLE: View.GONE);

        if( m_bReturnToParent == true )
        {
            m_Preview.setImageResource(com.pelvaria.ares.R.drawable.back);
        }
        else
        {
            m_Preview.setImageResource(com.pelvaria.ares.R.drawable.open);
        }

        m_Preview.setScaleType(ImageView.ScaleType.CENTER);
    }


    @Override
    public boolean IsAvailableInCloud()
    {
        return false;
    }

    @Override
    public boolean IsFolder()
    {
        return true;
    }

    @Override
    public String GetLastModified()
    {
        return "";
    }

    @Override
    public long GetSize() {
        return 0;
    }

    @Override
    public String GetDisplayName() {
    	
    	String uri = GetFileUri();
    	if( uri == null )
    	{
    		return "Unknown";
    	}
    	
        File f = new File(uri);
        
        // File.length() returns 0 for a path that does not exist, so a back entry whose path reads
        // as length 0 shows the start-page label instead of its last path segment.
        if( m_bReturnToParent == true && f.length() == 0 )
        {
            return CFxApplication.GetApplication().getResources().getString(com.pelvaria.ares.R.string.start_page);
        }

        return f.getName();
    }

    @Override
    public String GetFullPathName()
    {
        return GetFileUri();
    }

    @Override
    boolean HasMenu()
    {
        return true;
    }

    @Override
    public void SaveLocal() {

    }

    @Override
    public String[] GetMenu() {
        return CFxApplication.GetApplication().GetBrowser().getResources().getStringArray(
                com.pelvaria.ares.R.array.folder_edit_options);
    }

    @Override
    public void OnMenuAction( int id )
    {
        // Index 0 of folder_edit_options starts deletion and other indices do nothing, so the
        // delete entry must stay first in that array.
        switch (id)
        {
            case 0:
                DeleteFile();
                break;
        }
    }



    private void DeleteFile()
    {
        // The delete logic lives in a dialog-result callback that is run at once with an empty
        // name, which it ignores. It passes itself to AskForOverwriteAndRetry so the confirmation
        // can run it again, and on that first pass nothing is deleted while the folder exists.
        CFxFileEditDialog.CFxOnNewFileNameDialogResult action = new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
        {
            @Override
            public void doAction(String newName)
            {
                String srcFolderName = GetFileUri();
                File srcDir = new File(srcFolderName);

                if( m_AskForOverwrite )
                {
                    if (srcDir.exists())
                    {
                        AskForOverwriteAndRetry(com.pelvaria.ares.R.string.delete_folder_exists,srcFolderName, this);
                        return;
                    }
                }
                deleteDir(srcDir);
                // The entry leaves the list only when the folder is gone.
                if (!srcDir.exists())
                    CFxApplication.GetApplication().GetBrowser().GetContentAdapter().remove( CFxStorageFolder.this );
            }
        };
        action.doAction("");
    }

    void deleteDir(final File file)
    {
        // Children go before the folder itself because File.delete fails on a non-empty directory.
        // listFiles returns null for a plain file or on an I/O error, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child: children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

}

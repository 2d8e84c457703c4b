/*
 * Represents one Google Drive file in the browser and runs its actions through a local cache copy.
 * Each action first downloads the file with QueryFile and an OnFileReady callback. onReady records
 * the cached path, builds a preview and, on the UI thread, hides the progress bar and calls
 * doAction. By default doAction opens drawings and hands other types to an external app. Share,
 * ShareAsPDF and SaveLocal override doAction to run again once the copy exists. Saving back to
 * Drive goes through SyncOnSave, which blocks until the upload callback replaces m_File.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxGoogleDriveConnection;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class CFxGoogleDriveDrawing extends CFxFileBrowserItem
{
    private static final String LOG_TAG = "CFxGoogleDriveDrawing";
    /**
     * Drive metadata for this entry. It may be null, which the getters turn into empty or zero
     * values, and OnFileUploaded replaces it after an upload.
     */
    File m_File;
    /**
     * Absolute path of the downloaded copy; it stays empty until onReady sees an existing file.
     */
    String m_CachedFileName;
    /**
     * Progress bar shown during a download; onReady hides it and clears this field on the UI
     * thread.
     */
    private ProgressBar m_ActiveProgressor = null;

    public CFxGoogleDriveDrawing(File entry)
    {
        super("");
        m_File = entry;
        m_CachedFileName = "";
    }
    public File GetGdrvFile(){return m_File;}

    @Override
    public void OnClick() {
        CFxFileBrowserContentProvider.CFxFileType type = GetFileType();
        // Other files are not downloaded on click; they can still be reached through the menu
        // actions.
        if(type == CFxFileBrowserContentProvider.CFxFileType.Other)
            return;

        CFxGoogleDriveConnection.cleanupCacheCopies();
        SyncCachedFile(new OnFileReady(this));
    }

    @Override
    public void SetData(View view) {
        view.setOnClickListener(this);

        m_Filename.setVisibility(View.VISIBLE);
        m_Preview.setVisibility(View.VISIBLE);
        m_FileProperties.setVisibility(View.VISIBLE);

        m_Progressor.setVisibility(View.GONE);
        m_arrow.setVisibility(View.GONE);
        switch (GetFileType())
        {
            case Drawing:
            case Other:
                m_Preview.setImageResource(R.drawable.dwgfile);
                break;
            case Pdf:
                m_Preview.setImageResource(R.drawable.pdffile);
                break;
            default:
                m_Preview.setImageResource(R.drawable.imagefile);
                break;
        }
        m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if(m_File == null)
            return;

        // When Drive has no cached copy, the type icon set above stays as the preview.
        java.io.File file =CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryCachedFile(m_File);
        if(file == null)
            return;

        // The preview is looked up beside the cached file, using the Drive id and the cached
        // file's extension; for example, "/c/GDR/plan.dwg" with id "7" gives "/c/GDR/7.dwg".
        String path = file.getAbsolutePath();
        String ext = path.substring(path.lastIndexOf('.') + 1, path.length());
        path = path.substring(0, path.lastIndexOf(java.io.File.separator) + 1);
        path += m_File.getId();
        path += "." + ext;
        Bitmap bitmap = GetPreview(path);
        if(bitmap != null) {
            m_Preview.setImageBitmap(bitmap);
            m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    private void SyncCachedFile(OnFileReady event)
    {
        m_ActiveProgressor = m_Progressor;
        m_ActiveProgressor.setVisibility(View.VISIBLE);
        CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryFile(m_File, event);
    }

    public boolean SyncOnSave(String fileName)
    {
        // Only paths that contain "GDR" and this entry's title count as a save of this Drive file;
        // false tells the caller to treat the file as new.
        if(fileName.contains("GDR") == false)
            return false;
        if(m_File == null || fileName.contains(m_File.getTitle()) == false)
            return false;

        // The calling thread waits at suspend until the upload callback resumes it, so when true
        // is returned the upload has already been handled.
        final WaitObject wait = new WaitObject();

        Resources res = CFxApplication.GetApplication().getResources();
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(GetDisplayName(), res.getString(R.string.saving), null);
        CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryFileSave(m_File, fileName,
                new OnFileUploaded(this){
                    @Override
                    public void onReady(final File file)
                    {
                        // The base handler stores the returned Drive entry before the dialog
                        // closes and the waiting thread resumes.
                        super.onReady(file);
                        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                        wait.resume();
                    }
                });
        wait.suspend();
        return true;
    }

    @Override
    public String GetDisplayName()
    {
        if(m_File == null)
            return "";
        return  m_File.getTitle();
    }

    @Override
    public String GetFullPathName()
    {
        java.io.File cache = CFxApplication.GetApplication().getCacheDir();
        String title = GetDisplayName();
        // The extension is the title after its last dot; "plan.dwg" with id "7" gives
        // ".../GDR/7.dwg", while a title without a dot becomes the whole extension, so "notes"
        // gives "7.notes".
        int pos = title.lastIndexOf('.');
        String ext = title.substring(pos + 1, title.length());

        return cache.getAbsolutePath() + "/GDR/" + m_File.getId() + "." + ext;
    }

    @Override
    public long GetSize()
    {
        if(m_File == null)
            return  0l;
        return m_File.getFileSize();
    }
    @Override
    public String GetLastModified()
    {
        if(m_File == null)
            return "";
        DateTime dateTime = m_File.getModifiedDate();

        Calendar calNow = Calendar.getInstance();

        // A minimum resolution of 0 keeps short spans from being rounded up to minutes.
        return (String) DateUtils.getRelativeTimeSpanString(dateTime.getValue(), calNow.getTimeInMillis(), 0l);
    }
    public class OnFileReady
    {
        CFxGoogleDriveDrawing m_FileBrowserItem;

        public OnFileReady(CFxGoogleDriveDrawing item)
        {
            m_FileBrowserItem = item;
        }

        public void doAction()
        {
            // GetFileType, m_CachedFileName and m_File here belong to the enclosing item, not to
            // m_FileBrowserItem.
            CFxFileBrowserContentProvider.CFxFileType type = GetFileType();
            switch (type)
            {
                case Drawing:
                    // Any open edit dialog is closed before the drawing is opened.
                    CFxFileEditDialog fileEditDialog = (CFxFileEditDialog) CFxApplication.GetApplication().GetBrowser().getFragmentManager().findFragmentByTag("fileEditDialog");
                    if(fileEditDialog != null)
                        fileEditDialog.dismiss();
                    CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "GoogleDrive");
                    CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Open Drawing");
                    CFxApplication.GetApplication().OpenDocument("Google Drive", m_CachedFileName, m_File.getId());
                    break;
                default:
                    // Any non-drawing type is handed to an external viewer.
                    OpenWith();
            }
        }

        public void onReady(final java.io.File file)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            Bitmap image = null;

            // The cached path is recorded only when the file exists; doAction runs only then.
            if(file != null && file.exists() && m_File != null) {
                m_CachedFileName = file.getAbsolutePath();
                String dest = m_CachedFileName;
                // The preview path is built the same way as in SetData: cache directory, then
                // Drive id, then the cached extension.
                String ext = dest.substring(dest.lastIndexOf(".") + 1, dest.length());
                dest = dest.substring(0, dest.lastIndexOf(java.io.File.separator) + 1);
                dest += m_File.getId();
                dest += "." + ext;

                image = GetPreview(dest);
            }

            final Bitmap preview = image;
            browser.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(m_ActiveProgressor != null) {
                        m_ActiveProgressor.setVisibility(View.GONE);
                        m_ActiveProgressor = null;
                    }
                    // doAction runs after the progress bar is hidden, so the subclass overrides of
                    // doAction also run on the UI thread.
                    if(file != null && file.exists() && m_File != null)
                        doAction();
                    if(preview != null)
                    {
                        m_Preview.setImageBitmap(preview);
                        m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The list is asked to redraw only when a preview bitmap was found.
                        browser.NotifyDataSetChanged();
                    }
                }
            });

        }

    }
    @Override
    public String[] GetMenu() {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        CFxFileBrowserContentProvider.CFxFileType type = GetFileType();

        // Drawings get the Drive drawing menu and the other four types share the external
        // reference menu; any remaining type is logged and gets an empty menu.
        switch (type) {
            case Drawing:
                return browser.getResources().getStringArray(R.array.file_edit_drive_options);
            case Other:
            case Pdf:
            case Image:
            case Unsupported:
                return browser.getResources().getStringArray(R.array.external_reference_options);
        }
        Log.e(LOG_TAG, "requesting menu for unsupported file type");
        return new String[0];
    }

    @Override
    public void OnMenuAction(int id)
    {
        CFxFileBrowserContentProvider.CFxFileType type = GetFileType();

        // The id is read per type: for drawings, 0 opens, 1 saves a local copy, 2 sends, 3 opens
        // with another app, 4 exports to PDF and 5 deletes; for the other types, 0 sends, 1 opens
        // with another app and 2 deletes.
        switch (type)
        {
            case Drawing:
                switch (id) {
                    case 0:
                        // Without a cached copy this only starts the download; the default
                        // doAction then opens the drawing.
                        if (m_CachedFileName.isEmpty()) {
                            SyncCachedFile(new OnFileReady(this));
                            break;
                        }
                        CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "GoogleDrive");
                        CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Open Drawing");
                        CFxApplication.GetApplication().OpenDocument("Google Drive", m_CachedFileName, m_File.getId());
                        break;
                    case 1:
                        // When permission is not yet granted, SaveLocal is not called from here.
                        int permission = CFxApplication.GetApplication().GetBrowser().CheckWriteExternalStoragePermission(this, 5);
                        if(permission == 0) // 0: Permission allowed
                            SaveLocal();
                        break;
                    case 2:
                        SendTo();
                        break;
                    case 3:
                        OpenWith();
                        break;
                    case 4:
                        ShareAsPDF();
                        break;
                    case 5:
                        DeleteFile();
                        break;
                }
                break;
            case Other:
            case Pdf:
            case Image:
            case Unsupported:
                switch (id)
                {
                    case 0:
                        SendTo();
                        break;
                    case 1:
                        OpenWith();
                        break;
                    case 2:
                        DeleteFile();
                        break;
                }
                break;
        }
    }

    private void Share(final int titleId, final String action)
    {
        // Downloads first when needed, with doAction replaced by the share so it runs once the
        // copy exists.
        if(m_CachedFileName.isEmpty())
        {
            SyncCachedFile(new OnFileReady(this)
            {
                @Override
                public void doAction()
                {
                    // The shared path is the id-based cache name from GetFullPathName, not
                    // m_CachedFileName.
                    CFxApplication.GetApplication().ShareFile(GetFullPathName(), false, titleId, action);
                }
            });
        }
        else
            CFxApplication.GetApplication().ShareFile(GetFullPathName(), false, titleId, action);
    }

    private void SendTo()
    {
        Share(R.string.send_to_title, Intent.ACTION_SEND);
    }
    private void OpenWith()
    {
        Share(R.string.open_with_title, Intent.ACTION_VIEW);
    }

    private void ShareAsPDF()
    {
        // The first call downloads and then calls itself again. The second call queries the file
        // again, opens it as a document and, once the open is accepted, posts the PDF export command.
        if(m_CachedFileName.isEmpty())
        {
            SyncCachedFile(new OnFileReady(this)
            {
                @Override
                public void doAction()
                {
                    ShareAsPDF();
                }
            });
        }
        else
        {
            CFxGoogleDriveConnection drive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
            drive.QueryFile(m_File, new OnFileReady(this)
            {
                // This onReady replaces the base handler, so no progress bar is hidden, no preview
                // is set and doAction is not called.
                @Override
                public void onReady(final java.io.File file)
                {
                    if(file == null || file.exists() == false)
                        return;

                    CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "PDF Export");

                    m_CachedFileName = file.getAbsolutePath();
                    // The command is posted after the open request, when it is accepted; the
                    // trailing newline ends the command.
                    if (CFxApplication.GetApplication().OpenDocument("Google Drive", m_CachedFileName, m_File.getId(), null))
                        CFxApplication.GetApplication().PostCommand("_PDFEXPORT\n");
                }
            });
        }
    }

    private void SendLink()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Send Link");
        // Shares the Drive web content link as text instead of the file itself.
        String link = m_File.getWebContentLink();
        CFxApplication.GetApplication().ShareString(link);
    }

    private void DeleteFile()
    {
        //delete cache
        if (m_CachedFileName != null && !m_CachedFileName.isEmpty()) {
            java.io.File file = new java.io.File(m_CachedFileName);
            file.delete();
        }
        //delete drive file
        if (m_File != null) {
            CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Delete File");
            CFxGoogleDriveConnection drive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
            drive.QueryRemoveFile(m_File);
        }
    }

    @Override
    public void SaveLocal()
    {
        // Uses the same download-then-retry pattern as Share, calling SaveLocal again once the
        // cached copy exists.
        if(m_CachedFileName.isEmpty())
        {
            SyncCachedFile(new OnFileReady(this){
                @Override
                public void doAction()
                {
                    SaveLocal();
                }
            });
        }
        else
        {
            // The name dialog starts with the Drive title, and its callback receives the chosen
            // name.
            CFxFileEditDialog.NewFileNameDialog(m_File.getTitle(), new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
                @Override
                public void doAction(String fileName) {
                    String newFileName = CFxApplication.GetApplication().GetDrawingPath();
                    // A relative name goes under the drawing path, so "a.dwg" becomes the drawing
                    // path plus "/a.dwg"; a name starting with the separator is used unchanged.
                    if(!fileName.startsWith(java.io.File.separator))
                        newFileName += java.io.File.separator + fileName;
                    else
                        newFileName = fileName;

                    java.io.File dest = new java.io.File(newFileName);

                    // When the target exists and asking is enabled, the user is asked, and this
                    // same callback is passed so the save can be retried.
                    if(m_AskForOverwrite && dest.exists())
                        AskForOverwriteAndRetry(R.string.copy_file_exists, newFileName, this);
                    else
                    {
                        FileInputStream in = null;
                        OutputStream out = null;
                        try {
                            java.io.File source = new java.io.File(m_CachedFileName);
                            in = new FileInputStream(source);
                            out = new FileOutputStream(dest);

                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // file.
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1)
                                out.write(buffer, 0, read);
                            in.close();
                            out.flush();
                            out.close();
                            CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Save Local");
                        }
                        catch (IOException e) {
                            // A failed copy is only printed; the analytics event above is logged
                            // only after a complete copy.
                            e.printStackTrace();
                        }
                        finally {
                            // Closing again here covers the path where an exception skipped the
                            // closes above.
                            try { if(in != null) in.close(); } catch (IOException e) { }
                            try { if(out != null) out.close(); } catch (IOException e) { }
                        }
                    }
                }
            });
        }
    }
    public class OnFileUploaded
    {
        CFxGoogleDriveDrawing m_FileBrowserItem;

        public OnFileUploaded(CFxGoogleDriveDrawing item)
        {
            m_FileBrowserItem = item;
        }

        /**
         * A null upload result leaves the previous entry in place, so the getters keep the old
         * metadata.
         */
        public void onReady(final File file)
        {
            if(file != null)
                m_FileBrowserItem.m_File = file;
        }
    }
}

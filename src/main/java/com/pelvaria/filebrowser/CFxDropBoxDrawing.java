/*
 * Represents one Dropbox file in the browser list, wrapping its metadata and the path of its local
 * cached copy. Most actions first ask the connection's SyncCachedFile for a local copy and act on
 * it in the callback: opening the drawing, sharing it, exporting it to PDF or copying it to local
 * storage. m_CachedFileName stays empty until a sync reports a file, and a set value lets some
 * actions skip the download. SyncOnSave runs the other way, uploading after the app has saved the
 * cached copy, and blocks until the upload reports back. What a click or menu entry does depends
 * on GetFileType, with drawings getting the fullest menu.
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

import com.dropbox.core.v2.files.FileMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class CFxDropBoxDrawing extends CFxFileBrowserItem
{
    private final static String LOG_TAG = "CFxDropBoxDrawing";

    /**
     * Metadata from the folder listing; source of the name, size, server modification time, id and
     * Dropbox path.
     */
    FileMetadata m_DbxFile;
    /**
     * Local path of the downloaded copy; empty means no sync has reported a file yet. Set by the
     * sync callbacks here and by the content provider after a save.
     */
    String m_CachedFileName;

    public CFxDropBoxDrawing(FileMetadata dbxFile)
    {
        super(dbxFile.getName());

        m_DbxFile = dbxFile;

        m_CachedFileName = "";
    }

    /**
     * Remembers which progress bar was shown, so hiding acts on that same bar even if m_Progressor
     * is reassigned in between.
     */
    private ProgressBar m_ActiveProgressor = null;
    private void showProgressor(boolean bNeedToShow)
    {
        if(bNeedToShow)
        {
            m_ActiveProgressor = m_Progressor; //keep a record for the progressor getting activated
            m_ActiveProgressor.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hiding when nothing was shown does nothing.
            if(m_ActiveProgressor != null) {
                m_ActiveProgressor.setVisibility(View.INVISIBLE);
                m_ActiveProgressor = null;
            }
        }
    }

    public FileMetadata GetDbxFile()
    {
        return m_DbxFile;
    }

    @Override
    public void OnClick()
    {
        // Drawings are opened in the app after a sync; images, PDFs and unsupported files are
        // handed to another app; Other and Folder do nothing on click.
        switch(GetFileType())
        {
            case Drawing:
            {
                // The spinner is shown only when there is no cached copy yet; the callback hides
                // it either way, which is harmless when none is showing.
                if(m_CachedFileName.isEmpty())
                    showProgressor(true);

                CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile(m_DbxFile, true, new CFxDropboxConnection.OnSyncFileReady()
                {
                    @Override
                    public void onFileReady(String cachedFile)
                    {
                        showProgressor(false);

                        // An empty path means the sync produced no file, and then nothing is
                        // opened.
                        if(!cachedFile.isEmpty())
                        {
                            // Closes the file edit dialog if it is showing before the drawing
                            // opens.
                            CFxFileEditDialog dialog = (CFxFileEditDialog)CFxApplication.GetApplication().GetBrowser().getFragmentManager().findFragmentByTag("fileEditDialog");
                            if(dialog != null)
                                dialog.dismiss();

                            m_CachedFileName = cachedFile;
                            // log open drawing event for content analytics
                            CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "Dropbox");
                            CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Open Drawing");
                            CFxApplication.GetApplication().OpenDocument("Dropbox", m_CachedFileName, m_DbxFile.getId());
                        }
                    }
                });
                break;
            }
            case Image:
            case Pdf:
            case Unsupported:
                OpenWith();
                break;
            default:
                break;
        }
    }

    @Override
    public void SetData(View view)
    {
        // The item is its own click listener, so taps on the row reach OnClick.
        view.setOnClickListener(this);

        m_Filename.setVisibility(View.VISIBLE);
        m_Preview.setVisibility(View.VISIBLE);
        m_FileProperties.setVisibility(View.VISIBLE);
        m_Progressor.setVisibility(View.GONE);
        m_arrow.setVisibility(View.GONE);

        // The sync here only serves the preview; its callback stores the reported path even when
        // empty.
        CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile(m_DbxFile, false, new CFxDropboxConnection.OnSyncFileReady()
        {
            @Override
            public void onFileReady(String cachedFile)
            {
                m_CachedFileName = cachedFile;

                Bitmap bitmap = null;
                if(!m_CachedFileName.isEmpty())
                    bitmap = GetPreview(m_CachedFileName);

                // Without a preview bitmap an icon is picked by type: drawings and Other get the
                // drawing icon, PDFs the PDF icon, and every other type the image icon.
                if(bitmap != null)
                {
                    m_Preview.setImageBitmap(bitmap);
                }
                else
                {
                    switch(GetFileType())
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
                }
                m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        });
    }

    /**
     * Shows the spinner and starts a sync; the listener passed in is responsible for hiding it
     * again.
     */
    private void SyncCachedFile(CFxDropboxConnection.OnSyncFileReady listener)
    {
        showProgressor(true);
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        CFxDropboxConnection connection = browser.GetDropbox();
        connection.SyncCachedFile(m_DbxFile, true, listener);
    }

    public boolean SyncOnSave(String cachedFileName)
    {
        // Only paths inside the "DBX" cache folder that also contain this file's name count as its
        // cached copy, e.g. ".../cache/DBX/plans/a.dwg" for "a.dwg"; otherwise false is returned
        // and nothing is uploaded.
        if(!cachedFileName.contains("DBX"))
            return false;
        boolean bFileInCache = false;
        if(m_DbxFile != null)
            if(cachedFileName.contains(m_DbxFile.getName()))
                bFileInCache = true;

        if(!bFileInCache)
            return false;

        // The upload reports through a callback, so this object is used to hold the calling thread
        // until the callback resumes it.
        final WaitObject wait = new WaitObject();

        final Resources rs = CFxApplication.GetApplication().getResources();
        String message = rs.getString(R.string.saving);
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(GetDisplayName(), message, null);
        CFxDropboxConnection connection = CFxApplication.GetApplication().GetBrowser().GetDropbox();

        // The result flag is not read, so once the callback has run this method returns true
        // whatever the upload reported.
        connection.SyncDropboxFile(m_DbxFile, new CFxDropboxConnection.OnUploadReady() {
            @Override
            public void onUploadComplete(boolean result)
            {
                CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                wait.resume();
            }
        });

        // block until the upload has finished
        wait.suspend();

        return true;
    }

    @Override
    public String GetDisplayName()
    {
        return m_DbxFile.getName();
    }

    @Override
    public String GetFullPathName()
    {
        // Mirrors the Dropbox layout under the cache, e.g. display path "/Plans/a.dwg" gives
        // "<cache>/DBX/Plans/a.dwg".
        String fullPathName = CFxApplication.GetApplication().getCacheDir().getAbsolutePath()+File.separator+"DBX"+m_DbxFile.getPathDisplay();
        return fullPathName;
    }

    @Override
    public long GetSize()
    {
        return m_DbxFile.getSize();
    }

    @Override
    public String GetLastModified()
    {
        Calendar now = Calendar.getInstance();
        // Formats the server modification time relative to now, such as "5 minutes ago"; a minimum
        // resolution of 0 lets it go down to seconds.
        return (String)DateUtils.getRelativeTimeSpanString(m_DbxFile.getServerModified().getTime(), now.getTimeInMillis(), 0);
    }

    @Override
    public String[] GetMenu()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        String[] options;

        // Drawings get the Dropbox drawing menu; images, PDFs and Other share the external
        // reference menu; any other type gets an empty array and an error log.
        switch (GetFileType())
        {
            case Drawing:
                options = browser.getResources().getStringArray(R.array.file_edit_dropbox_options);
                break;
            case Image:
            case Pdf:
            case Other:
                options = browser.getResources().getStringArray(R.array.external_reference_options);
                break;
            default:
                Log.e(LOG_TAG, "menu requested for unsupported file type");
                options = new String[0];
                break;
        }
        return options;
    }

    @Override
    public void OnMenuAction(int actionIdx)
    {
        // The indexes follow the order of the string array GetMenu chose for the same file type,
        // so both must change together.
        switch(GetFileType())
        {
            case Drawing:
            {
                switch(actionIdx)
                {
                    case 0: //Open
                        // Without a cached copy the click path syncs first; with one the drawing
                        // opens directly.
                        if(m_CachedFileName.isEmpty())
                        {
                            OnClick();
                        }
                        else
                        {
                            CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "Dropbox");
                            CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Open Drawing");
                            CFxApplication.GetApplication().OpenDocument("Dropbox", m_CachedFileName, m_DbxFile.getId());
                        }
                        break;
                    case 1: //Save to folder
                    {
                        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                        // request code 5; 0 means the permission is granted
                        if(browser.CheckWriteExternalStoragePermission(this, 5) == 0)
                            SaveLocal();
                        // If the permission check does not return 0, nothing is saved from here.
                        break;
                    }
                    case 2: //Send to
                        SendTo();
                        break;
                    case 3: //Open with...
                        OpenWith();
                        break;
                    case 4: //Send link
                        SendLink();
                        break;
                    case 5: //Share as PDF
                    {
                        ShareAsPDF();
                        break;
                    }
                    case 6: //Delete
                    {
                        DeleteFile();
                        break;
                    }
                }
                break;
            }
            default:
                switch(actionIdx)
                {
                    case 0: //Send to...
                        SendTo();
                        break;
                    case 1: //Open with...
                        OpenWith();
                        break;
                    case 2: //Delete from Dropbox
                        DeleteFile();
                        break;
                }
        }
    }

    /**
     * Shares the cache mirror path from GetFullPathName, so it relies on a sync having written the
     * file there; without a cached copy it syncs first and shares in the callback.
     */
    private void Share(final int title, final String action)
    {
        if(m_CachedFileName.isEmpty())
        {
            SyncCachedFile(new CFxDropboxConnection.OnSyncFileReady()
            {
                @Override
                public void onFileReady(String cachedFile)
                {
                    showProgressor(false);
                    if(!cachedFile.isEmpty())
                    {
                        CFxApplication.GetApplication().ShareFile(GetFullPathName(), false, title, action);
                        // Asks the browser to redraw the list after the download.
                        CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
                    }
                }
            });
        }
        else
            CFxApplication.GetApplication().ShareFile(GetFullPathName(), false, title, action);
    }
    private void SendTo()
    {
        Share(R.string.send_to_title, Intent.ACTION_SEND);
    }
    private void OpenWith()
    {
        Share(R.string.open_with_title, Intent.ACTION_VIEW);
    }


    /**
     * Always syncs, even with a cached copy, and exports only through the drawing opened from that
     * copy.
     */
    private void ShareAsPDF()
    {
        showProgressor(true);
        CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile(m_DbxFile, true, new CFxDropboxConnection.OnSyncFileReady()
        {
            @Override
            public void onFileReady(String cachedFile)
            {
                showProgressor(false);
                m_CachedFileName = cachedFile;
                if(!m_CachedFileName.isEmpty())
                {
                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "PDF Export");
                    // Posted after OpenDocument so that the export runs in the drawing just
                    // opened, and only when it is opened.
                    if (CFxApplication.GetApplication().OpenDocument("Dropbox", m_CachedFileName, m_DbxFile.getId(), null))
                        CFxApplication.GetApplication().PostCommand("_PDFEXPORT\n");
                }
            }
        });
    }

    private void SendLink()
    {
        if(m_DbxFile != null)
        {
            CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Send Link");
            // The connection produces and sends the link; nothing comes back to this item.
            CFxApplication.GetApplication().GetBrowser().GetDropbox().QueryShareLink(m_DbxFile);
        }
    }

    @Override
    public void SaveLocal()
    {
        // Two steps: without a cached copy it syncs, stores the path and calls itself again, which
        // then takes the else branch and asks for a target name.
        if(m_CachedFileName.isEmpty())
        {
            SyncCachedFile(new CFxDropboxConnection.OnSyncFileReady()
            {
                @Override
                public void onFileReady(String cachedFile)
                {
                    if(!cachedFile.isEmpty())
                    {
                        m_CachedFileName = cachedFile;
                        SaveLocal();
                    }
                    showProgressor(false);
                }
            });
        }
        else
        {
            File fileInCache = new File(m_CachedFileName);
            CFxFileEditDialog.NewFileNameDialog(fileInCache.getName(), new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
                @Override
                public void doAction(String newFileName)
                {

                    String drawingPath = CFxApplication.GetApplication().GetDrawingPath();
                    // Relative names go under the app's drawing folder, e.g. "copy.dwg" becomes
                    // drawingPath + "/copy.dwg"; names starting with the separator are kept as
                    // given.
                    if(!newFileName.startsWith(File.separator))
                    {
                        newFileName = drawingPath + File.separator + newFileName;
                    }
                    File fileLocalStorage = new File(newFileName);
                    // When overwrite checks are on and the target exists, the user is asked and
                    // this same callback is retried instead of copying now.
                    if(m_AskForOverwrite && fileLocalStorage.exists())
                    {
                        AskForOverwriteAndRetry(R.string.copy_file_exists, newFileName, this);
                        return;
                    }
                    try
                    {
                        InputStream in;
                        OutputStream out;
                        int read;
                        {
                            in = new FileInputStream(new File(m_CachedFileName));
                            try
                            {
                                out = new FileOutputStream(fileLocalStorage);
                                try
                                {
                                    // Transfer bytes from in to out
                                    byte[] buf = new byte[1024];
                                    // Copies in 1024-byte chunks until read returns -1; the nested
                                    // finally blocks close the output and then the input even when
                                    // copying throws.
                                    while ((read = in.read(buf)) != -1)
                                    {
                                        out.write(buf, 0, read);
                                    }
                                    out.flush();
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
                    } catch (IOException e)
                    {
                        // On an I/O failure the stack trace is printed and the analytics event is
                        // skipped.
                        e.printStackTrace();
                        return;
                    }

                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Save Local");
                }
            });
        }
    }

    private void DeleteFile()
    {
        // The local copy is deleted first, before and regardless of what the Dropbox delete
        // reports.
        if(m_CachedFileName != null && !m_CachedFileName.isEmpty())
        {
            File fileCache = new File(m_CachedFileName);
            fileCache.delete();
        }

        if(m_DbxFile != null)
        {
            CFxApplication.GetApplication().GetBrowser().GetDropbox().DeleteFile(m_DbxFile, new CFxDropboxConnection.OnDeleteReady(){
                @Override
                public void onDeleteComplete()
                {
                    CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Delete File");
                    // The rebuild is posted to the UI thread, since Android views may only be
                    // changed there.
                    CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
                        }
                    });
                }
            });
        }
    }
    /**
     * Called by the content provider when it frees its drawings; this item holds nothing to
     * release.
     */
    public void Free()
    {
    }
}

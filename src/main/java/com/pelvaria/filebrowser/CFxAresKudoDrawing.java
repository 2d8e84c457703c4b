/*
 * Shows one cloud drawing as a row in the file browser and runs the row's menu actions as
 * AsyncTasks against the connection returned by the browser's GetAresKudo. Most actions first call
 * SyncCachedFile to get a local cached copy, then act on it in the listener callback: open, PDF
 * export, share, save locally or mark as offline. Uploads go through UploadNewFileOrRenameTask,
 * which asks for a name and checks the provider, then hands off to UploadNewFileTask or
 * UploadTask. The visibility of m_Progressor acts as a shared busy flag that several entry points
 * test before starting work. GetMenu must run before OnShowMenuItem or OnMenuAction, because both
 * index into the m_MenuChoices array it builds.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class CFxAresKudoDrawing  extends CFxFileBrowserItem
{
    private static final String LOG_TAG = "CFxAresKudoDrawing";
    /**
     * The cloud item behind this row. Its name, id, size, owner and flags drive display and
     * requests, and background callbacks change its isAvailableInCache, isAvailableInCloud, id and
     * hasFileSession fields.
     */
    CFxKudoItem m_Item;
    /**
     * Set to true only after FileOpenTask gets a cached copy to open. Free tests it to decide
     * whether a file-close request is needed.
     */
    protected boolean m_bOpened;
    /**
     * Menu string resources indexed by MenuChoice ordinal, so both lists must keep the same order
     * and length (eleven entries each).
     */
    protected static final int[] m_MenuIds;
    /**
     * The choices offered by the last GetMenu call, in display order. Position i of the shown menu
     * is m_MenuChoices[i], which OnShowMenuItem and OnMenuAction rely on.
     */
    protected MenuChoice[] m_MenuChoices;

    static
    {
        // For example, menu_ShareAsPDF has ordinal 5 and so maps to browsermenu_share_as_pdf, the
        // sixth entry. Inserting an entry here without also inserting it in the enum would shift
        // every label after it.
        m_MenuIds = new int[]
        {
            R.string.browsermenu_open,
            R.string.browsermenu_save_to_my_local_files,
            R.string.browsermenu_send_a_link,
            R.string.browsermenu_send_to,
            R.string.browsermenu_open_with,
            R.string.browsermenu_share_as_pdf,
            R.string.browsermenu_delete,
            R.string.browsermenu_remove_from_device,
            R.string.browsermenu_upload_to_cloud,
            R.string.browsermenu_sync_with_cloud,
            R.string.browsermenu_make_available_offline,
        };
    }

    /**
     * The declaration order gives the ordinals used to index m_MenuIds; it is not the order in
     * which items appear in the menu.
     */
    protected enum MenuChoice
    {
        menu_Open,
        menu_SaveToMyLocalFiles,
        menu_SendLink,
        menu_SendTo,
        menu_OpenWith,
        menu_ShareAsPDF,
        menu_Delete,
        menu_RemoveFromDevice,
        menu_UploadToCloud,
        menu_SyncWithCloud,
        menu_MakeAvailableOffline
    }

    /**
     * The base class receives the item name. The row starts as not opened, so Free sends no close
     * request until an open has happened.
     */
    public CFxAresKudoDrawing(CFxKudoItem item)
    {
        super(item.name);
        m_Item = item;
        m_bOpened = false;
    }

    public CFxKudoItem GetKudoItem()
    {
        return m_Item;
    }

    /**
     * Posts the visibility change to the UI thread, so sync and link callbacks that may run off
     * the UI thread can call it. Static with the drawing passed in, so the static task classes can
     * use it.
     */
    private static synchronized void progressSpinner(final CFxAresKudoDrawing drawing, final boolean show)
    {
        CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
        {
            public void run()
            {
                drawing.m_Progressor.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void OnClick()
    {
        // While the spinner is visible an operation on this row is still running, so repeated taps
        // are ignored rather than starting a second open.
        if (m_Progressor.getVisibility() == View.VISIBLE)
        {
            return;
        }

        m_Progressor.setVisibility(View.VISIBLE);
        // The spinner shown here is hidden again by the sync callback inside FileOpenTask,
        // whatever the outcome.
        new FileOpenTask().execute(this);
    }

    /**
     * Opens the drawing: it requests a file session, then syncs the cached copy, sets file
     * permissions from the session's edit flag, and finally asks the application to open the
     * document on the UI thread.
     */
    private static class FileOpenTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... arg0)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            final CFxAresKudoConnection connection = browser.GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) arg0[0];

            connection.requestFileOpen(thisDrawing.m_Item, new CFxCloudStorage.OnFileOpenListener()
            {

                @Override
                public void onResult(final boolean bSuccess, final CFxCloudStorage.CFxKudoFileSession session)
                {
                    // Edit mode needs all three: a successful request, a non-null session, and a
                    // session whose m_bEdit is set.
                    final boolean bEditMode = (bSuccess && (session != null) && session.m_bEdit);
                    // Called whether or not the session request succeeded, so a view-only open
                    // still gets a cached copy; bSuccess is carried along to decide later whether
                    // a close is owed.
                    connection.SyncCachedFile(thisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(),
                            true, false, new CFxAresKudoConnection.OnSyncCachedFileListener()
                            {

                                @Override
                                public void onResult(final String cachedFileName)
                                {

                                    // Hidden before the result is checked, so a failed sync does
                                    // not leave the row stuck in its busy state.
                                    progressSpinner(thisDrawing, false);
                                    if (cachedFileName != null)
                                    {
                                        thisDrawing.m_bOpened = true;

                                        // Read-only unless an edit session was granted and the
                                        // item is not view-only. For example, an edit session on
                                        // an item with isViewOnly true still yields a read-only
                                        // file.
                                        final boolean bReadOnly = !(bEditMode) || (thisDrawing.m_Item.isViewOnly);
                                        File file = new File(cachedFileName);
                                        if (bReadOnly)
                                            file.setReadOnly();
                                        else
                                            file.setWritable(true);
                                        // An edit dialog left open under the tag fileEditDialog is
                                        // dismissed before the document opens.
                                        final CFxFileEditDialog dlg = (CFxFileEditDialog) browser.getFragmentManager(). 
                                                findFragmentByTag("fileEditDialog");
                                        if (null != dlg)
                                        {
                                            dlg.dismiss();
                                        }
                                        CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "ARES Kudo");
                                                CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Open Drawing");
                                                // Without a session, an empty session id is passed
                                                // to OpenDocument.
                                                String sessionId = session != null ? session.m_SessionnId : "";
                                                // If the application refuses to open the file, the
                                                // session is closed, but only when requestFileOpen
                                                // reported success; otherwise there is nothing to
                                                // release.
                                                if (!CFxApplication.GetApplication().OpenDocument("ARES Kudo", cachedFileName, thisDrawing.m_Item.id, sessionId))
                                                {
                                                    if (bSuccess)
                                                        connection.requestFileClose(thisDrawing.m_Item);
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // No cached file means nothing will be opened, so a
                                        // granted session is closed right away.
                                        if (bSuccess)
                                            connection.requestFileClose(thisDrawing.m_Item);
                                    }
                                }

                            });
                }

            });

            // Returns at once; the work finishes in the connection callbacks, not in this method.
            return null;
        }

    }

    /**
     * Binds the row's views to this item. The view-only label is shown only for view-only items,
     * and the preview starts loading through SetIcon.
     */
    @Override
    public void SetData(View item)
    {
        item.setOnClickListener(this);
        m_Filename.setVisibility(View.VISIBLE);
        m_Preview.setVisibility(View.VISIBLE);
        m_FileProperties.setVisibility(View.VISIBLE);
        m_Progressor.setVisibility(View.GONE);
        m_arrow.setVisibility(View.GONE);
        m_Owner.setVisibility(View.VISIBLE);
        m_Owner.setText(m_Item.owner);
        if (m_Item.isViewOnly)
        {
            m_ViewOnly.setVisibility(View.VISIBLE);
            m_ViewOnly.setText(R.string.kudo_view_only);
        }

        SetIcon();
        SetDot(m_ivDot);
    }

    @Override
    public String GetDisplayName()
    {
        return m_Item.name;
    }

    /**
     * Builds the cache path from the connection's current folder, not from a folder stored on the
     * item. For example, cache dir /c/u, folder /Proj and name a.dwg give /c/u/Proj/a.dwg.
     */
    @Override
    public String GetFullPathName()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        String cacheDir = CFxAresKudoConnection.GetCacheDirForUser();
        String currentFolder = browser.GetAresKudo().GetCurrentFolderVirtualPath();
        String name = GetDisplayName();
        return cacheDir + currentFolder + File.separator + name;
    }

    /**
     * A positive sizeValue wins. Otherwise the size text is parsed by its unit suffix with decimal
     * multipliers: "12 B" gives 12 and "2.5 MB" gives 2500000. A bare number goes through
     * Long.decode, so "0x10" gives 16. An empty string gives -1.
     */
    @Override
    public long GetSize()
    {
        if (m_Item.sizeValue > 0)
            return m_Item.sizeValue;
        // Checking " B" first is safe because the kB, MB and GB suffixes have a letter, not a
        // space, before the B.
        if (m_Item.size.contains(" B"))
            return Long.valueOf(m_Item.size.replaceFirst(" B", ""));
        if (m_Item.size.contains(" kB"))
            return (long) (1000.0 * Double.valueOf(m_Item.size.replaceFirst(" kB", "")));
        if (m_Item.size.contains(" MB"))
            return (long) (1E6 * Double.valueOf(m_Item.size.replaceFirst(" MB", "")));
        if (m_Item.size.contains(" GB"))
            return (long) (1E9 * Double.valueOf(m_Item.size.replaceFirst(" GB", "")));
        if ((m_Item.size != null) && (m_Item.size.length() > 0))
            return Long.decode(m_Item.size);
        return -1;
    }

    @Override
    public String GetLastModified()
    {
        // Both 0 and -1 mean no known date, and an empty string is shown for them.
        if ((m_Item.modificationDate == 0) || (m_Item.modificationDate == -1))
            return "";
        Calendar calendar = Calendar.getInstance();
        // Formats the date relative to now with a minimum resolution of 0, giving text such as "5
        // minutes ago".
        return (String) DateUtils.getRelativeTimeSpanString(m_Item.modificationDate,calendar.getTimeInMillis(),0);
    }

    /**
     * Picks one of four menus by state. A local-only file gets UploadToCloud. A cloud file not
     * cached gets MakeAvailableOffline. A cached file modified offline gets SyncWithCloud. A
     * cached unmodified file gets the base set.
     */
    @Override
    public String[] GetMenu()
    {
        if (!IsAvailableInCloud())
            m_MenuChoices = new MenuChoice[]
            {
                MenuChoice.menu_Open,
                MenuChoice.menu_SaveToMyLocalFiles,
                MenuChoice.menu_SendTo,
                MenuChoice.menu_OpenWith,
                MenuChoice.menu_ShareAsPDF,
                MenuChoice.menu_RemoveFromDevice,
                MenuChoice.menu_UploadToCloud
            };
        else if (!IsAvailableInCache())
            m_MenuChoices = new MenuChoice[]
            {
                MenuChoice.menu_Open,
                MenuChoice.menu_SaveToMyLocalFiles,
                MenuChoice.menu_SendTo,
                MenuChoice.menu_OpenWith,
                MenuChoice.menu_SendLink,
                MenuChoice.menu_ShareAsPDF,
                MenuChoice.menu_Delete,
                MenuChoice.menu_MakeAvailableOffline
            };
        else if (IsOfflineFileModified())
            m_MenuChoices = new MenuChoice[]
            {
                MenuChoice.menu_Open,
                MenuChoice.menu_SaveToMyLocalFiles,
                MenuChoice.menu_SendTo,
                MenuChoice.menu_OpenWith,
                MenuChoice.menu_SendLink,
                MenuChoice.menu_ShareAsPDF,
                MenuChoice.menu_Delete,
                MenuChoice.menu_RemoveFromDevice,
                MenuChoice.menu_SyncWithCloud
            };
        else
            m_MenuChoices = new MenuChoice[]
            {
                MenuChoice.menu_Open,
                MenuChoice.menu_SaveToMyLocalFiles,
                MenuChoice.menu_SendTo,
                MenuChoice.menu_OpenWith,
                MenuChoice.menu_SendLink,
                MenuChoice.menu_ShareAsPDF,
                MenuChoice.menu_Delete,
                MenuChoice.menu_RemoveFromDevice
            };
        // Each label comes from m_MenuIds at the choice's ordinal. For example, entry 6 of the
        // local-only menu is menu_UploadToCloud (ordinal 8), which gives
        // browsermenu_upload_to_cloud.
        Resources resources = CFxApplication.GetApplication().getResources();
        String[] menuStrings = new String[m_MenuChoices.length];
        for (int i = 0; i < menuStrings.length; ++i)
            menuStrings[i] = resources.getString(m_MenuIds[m_MenuChoices[i].ordinal()]);
        return menuStrings;
    }

    /**
     * Dims a menu row and drops its click listener while this row is busy. With no network, it
     * does the same for every action except Open, SaveToMyLocalFiles, ShareAsPDF and
     * RemoveFromDevice.
     */
    @Override
    public void OnShowMenuItem(View view, int menuIdx)
    {
        if ((m_Progressor.getVisibility() == View.VISIBLE)
                || (!LicensingAndroidUtils.isNetworkAvailable()
                        && (m_MenuChoices[menuIdx] != MenuChoice.menu_Open)
                        && (m_MenuChoices[menuIdx] != MenuChoice.menu_SaveToMyLocalFiles)
                        && (m_MenuChoices[menuIdx] != MenuChoice.menu_ShareAsPDF)
                        && (m_MenuChoices[menuIdx] != MenuChoice.menu_RemoveFromDevice)))
        {
            view.setAlpha(0.3f);
            view.setOnClickListener(null);
        }
    }

    /**
     * nWhich indexes the m_MenuChoices array built by the last GetMenu call, so the menu shown
     * must come from that same call.
     */
    @Override
    public void OnMenuAction(int nWhich)
    {
        switch (m_MenuChoices[nWhich])
        {
            case menu_Open:
                OnClick();
                break;
            case menu_SaveToMyLocalFiles:
                SaveLocal();
                break;
            case menu_SendLink:
                SendLink();
                break;
            case menu_SendTo:
                SendTo();
                break;
            case menu_OpenWith:
                OpenWith();
                break;
            case menu_ShareAsPDF:
                ShareAsPDF();
                break;
            case menu_Delete:
                Delete();
                break;
            case menu_RemoveFromDevice:
            {
                RemoveFromDevice();
            }
            break;
            case menu_MakeAvailableOffline:
            {
                MakeAvailableOffline();
            }
            break;
            case menu_SyncWithCloud:
            {
                SyncWithCloud();
            }
            break;
            case menu_UploadToCloud:
            {
                UploadToCloud();
            }
            break;
        }
    }

    /**
     * The chosen index selects the entry of synchronization_options_array, so the array order must
     * match these cases. Option 0 uploads this file over itself, option 1 forces a fresh download,
     * and option 2 asks for a name and uploads as a new file.
     */
    void SyncWithCloud()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Sync with cloud");
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder builder = new AlertDialog.Builder(browser);
        builder.setTitle(R.string.synchronization_options);
        final CFxAresKudoDrawing rThis = this;
        builder.setItems(R.array.synchronization_options_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case 0:
                    // This drawing is both source and destination, and its own file URI names the
                    // destination cache path.
                    new UploadTask().execute(rThis, rThis, GetFileUri());
                    break;
                case 1:
                    new DownloadTask().execute(rThis, true);
                    break;
                case 2:
                    // A null name makes UploadNewFileOrRenameTask show the name dialog first.
                    new UploadNewFileOrRenameTask().execute(rThis,null);
                    break;
                }
        }
        });
        builder.create().show();
    }

    void UploadToCloud()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Upload to cloud");
        // Passing the file URI as the initial name skips the name dialog and goes straight to the
        // cloud name check.
        new UploadNewFileOrRenameTask().execute(this, GetFileUri());
    }

    void MakeAvailableOffline()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Make available offline");
        // true forces the download even if a cached copy exists.
        new DownloadTask().execute(this, true);
    }

    void RemoveFromDevice()
    {
        RemoveFromDevice(CFxApplication.GetApplication().GetBrowser().GetAresKudo().GetCurrentFolderVirtualPath());
    }

    /**
     * Deletes the cached copy at cache dir + parent path + separator + file URI. If the
     * offlineModified attribute is "true", it asks first, since the local edits would be lost.
     * Afterwards the row stays and refreshes when the file is still in the cloud and the network
     * is up; otherwise the row is removed.
     */
    private void RemoveFromDevice(String sParentPath)
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Remove from device");
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        String cacheDir = CFxAresKudoConnection.GetCacheDirForUser();
        String path = cacheDir + sParentPath + File.separator + GetFileUri();
        final File removeFile = new File(path);
        if ("true".equals(attrs.getxattr(removeFile.getAbsolutePath(), "offlineModified")))
        {
            Resources resources = browser.getResources();
            String strFormatMsg = String.format(browser.getString(R.string.delete_file_exists), GetFileUri());
            final String removePath = path;
            new AlertDialog.Builder(browser)
                    .setTitle(R.string.file_exists_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(strFormatMsg)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                    {
                        // The attributes are dropped only if the file was actually deleted, yet
                        // the cache flag is cleared in either case.
                        if (removeFile.delete())
                            attrs.delete(removePath);
                        m_Item.isAvailableInCache = false;
                        if (LicensingAndroidUtils.isNetworkAvailable() && m_Item.isAvailableInCloud)
                            browser.NotifyDataSetChanged();
                        else
                            browser.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                        {
                            browser.RemoveEntry(CFxAresKudoDrawing.this);
                                    }
                                });
                    }
                    }).show();
        }
        else if (!removeFile.delete() && removeFile.exists())
            Log.w(LOG_TAG, "cannot remove file \"" + path + "\"");
        else
        {
            attrs.delete(path);
            m_Item.isAvailableInCache = false;
            if (m_Item.isAvailableInCloud && LicensingAndroidUtils.isNetworkAvailable())
                browser.NotifyDataSetChanged();
            else
                browser.RemoveEntry(this);
        }
    }

    /**
     * The generic drawing icon appears at once. If a cached drawing exists, a preview is rendered
     * from it. If not, the cloud thumbnail is fetched and decoded. A null bitmap at either step
     * keeps the generic icon.
     */
    protected void SetIcon()
    {
        m_Preview.setImageResource(R.drawable.dwgfile);
        m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        // Both flags false, unlike the open and share paths, which pass true.
        connection.SyncCachedFile(m_Item,
                connection.GetCurrentFolderVirtualPath(),
                false,
                false,
                new CFxAresKudoConnection.OnSyncCachedFileListener()
                {
                    @Override
                    public void onResult(String cachedFileName)
                    {
                        if (cachedFileName == null)
                        {
                            connection.SyncCachedThumbnail(m_Item,
                                    connection.GetCurrentFolderVirtualPath(),
                                    new CFxAresKudoConnection.OnSyncCachedFileListener()
                                    {
                                        @Override
                                        public void onResult(String cachedFileName)
                                        {
                                            if (cachedFileName != null)
                                            {
                                                Bitmap bitmap = BitmapFactory.decodeFile(cachedFileName);
                                                if (bitmap != null)
                                                {
                                                    m_Preview.setImageBitmap(bitmap);
                                                    m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                }
                                            }
                                        }
                                    });
                        }
                        else
                        {
                            Bitmap bitmap = CFxFileBrowserItem.GetPreview(cachedFileName);
                            if (bitmap != null)
                            {
                                m_Preview.setImageBitmap(bitmap);
                                m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        }
                    }
                });
    }

    /**
     * Runs in two steps: the drawing is opened like a normal open, then a PDF export command is
     * posted to the application.
     */
    private void ShareAsPDF()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "PDF Export");
        if (m_Progressor.getVisibility() == View.VISIBLE)
            return;
        m_Progressor.setVisibility(View.VISIBLE);
        new ShareAsPDFTask().execute(this);
    }

    private static class ShareAsPDFTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... arg0)
        {
            final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) arg0[0];

            connection.SyncCachedFile(thisDrawing.m_Item,
                    connection.GetCurrentFolderVirtualPath(),
                    true,
                    false,
                    new CFxAresKudoConnection.OnSyncCachedFileListener()
                    {
                        // download done
                        @Override
                        public void onResult(String cachedFileName)
                        {
                            // The spinner is hidden before the null check, so a failed download
                            // also clears the busy state.
                            progressSpinner(thisDrawing, false);
                            if (cachedFileName == null)
                                return;

                            // The session is looked up from the connection, since this task never
                            // requests one itself. No session gives an empty id.
                            CFxCloudStorage.CFxKudoFileSession session = connection.GetKudoSession(thisDrawing.m_Item);
                            String sessionId = "";
                            if (session != null)
                                sessionId = session.m_SessionnId;
                            if (!CFxApplication.GetApplication().OpenDocument("ARES Kudo", cachedFileName, thisDrawing.m_Item.id, sessionId))
                            {
                                // The export command is posted only after OpenDocument succeeds;
                                // otherwise the file is closed and the task stops.
                                connection.requestFileClose(thisDrawing.m_Item);
                                return;
                            }
                            // The trailing newline ends the command text passed to PostCommand.
                            CFxApplication.GetApplication().PostCommand("_PDFEXPORT\n");
                        }

                    });

            return null;
        }
    }

    protected void SendTo()
    {
        // SendTo and OpenWith differ only in dialog title and intent action. Because
        // doInBackground waits for the sync callback, the task runs on the thread pool, which
        // keeps it off the single serial executor that execute() uses.
        new ShareTask(this, R.string.send_to_title, android.content.Intent.ACTION_SEND).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void OpenWith()
    {
        new ShareTask(this, R.string.open_with_title, android.content.Intent.ACTION_VIEW).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Syncs the cached copy while blocking its background thread, then hands the file to the
     * system share or view chooser on the UI thread.
     */
    protected static class ShareTask extends AsyncTask<Void, Void, Void>
    {
        CFxAresKudoDrawing m_ThisDrawing;
        int m_TitleId;
        String m_Action;
        String m_ResultFilename = null;

        public ShareTask(CFxAresKudoDrawing thisDrawing, int titleId, String action)
        {
            m_ThisDrawing = thisDrawing;
            m_TitleId = titleId;
            m_Action = action;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread, so the spinner appears before the download
            // starts.
            progressSpinner(m_ThisDrawing, true);
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            final WaitObject wait = new WaitObject();

            connection.SyncCachedFile(m_ThisDrawing.m_Item,
                    connection.GetCurrentFolderVirtualPath(),
                    true,
                    false,
                    new CFxAresKudoConnection.OnSyncCachedFileListener()
                    {
                        // download done
                        @Override
                        public void onResult(String cachedFileName)
                        {
                            // Stored before resume(), so the value is set by the time
                            // onPostExecute reads it.
                            m_ResultFilename = cachedFileName;
                            wait.resume();
                        }
                    });
            // Blocks until the sync listener calls resume(). If the listener never fires, this
            // thread stays waiting.
            wait.suspend();
            return null;
        }

        @Override
        protected void onPostExecute(Void args)
        {
            progressSpinner(m_ThisDrawing, false);
            // Shares only when the sync produced a name and that file exists on disk.
            if ((m_ResultFilename != null) && (new File(m_ResultFilename).exists()))
                CFxApplication.GetApplication().ShareFile(m_ResultFilename, false, m_TitleId, m_Action);
        }
    }

    /**
     * Asks the connection for a shared link and passes a returned link to the system share sheet.
     * The spinner is hidden whatever the result.
     */
    private static class SendLinkTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... arg0)
        {
            final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) arg0[0];

            connection.RequestSharedLink(thisDrawing.m_Item, new CFxCloudStorage.OnSharedLinkListener()
            {
                @Override
                public void onResult(boolean bSuccess, String linkAddress)
                {
                    progressSpinner(thisDrawing, false);
                    if (bSuccess && (linkAddress != null))
                        CFxApplication.GetApplication().ShareString(linkAddress);
                }

            });
            return null;
        }
    }

    protected void SendLink()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Send Link");
        // A visible spinner means another operation is running on this row, so the request is
        // dropped.
        if (m_Progressor.getVisibility() == View.VISIBLE)
            return;
        m_Progressor.setVisibility(View.VISIBLE);
        new SendLinkTask().execute(this);
    }

    /**
     * Stops if the storage-permission check returns nonzero. Otherwise it asks for a target name
     * and copies the cached drawing there.
     */
    @Override
    public void SaveLocal()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Save Local");
        if (CFxApplication.GetApplication().GetBrowser().CheckWriteExternalStoragePermission(this, 5) != 0)
            return;
        CFxFileEditDialog.NewFileNameDialog(m_Item.name, new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
        {

            @Override
            public void doAction(String fileName)
            {
                String drawingPath = CFxApplication.GetApplication().GetDrawingPath();
                // A relative name is put under the drawing path. For example, plan.dwg becomes
                // drawingPath/plan.dwg, while /sdcard/x.dwg is kept as given.
                if (!fileName.startsWith(File.separator))
                    fileName = drawingPath + File.separator + fileName;
                File localFile = new File(fileName);
                // The same callback is passed on, so after the overwrite prompt the name is
                // checked again through this method.
                if (m_AskForOverwrite && localFile.exists())
                    AskForOverwriteAndRetry(R.string.copy_file_exists, fileName, this);
                else
                    new SaveLocalTask().execute(CFxAresKudoDrawing.this, localFile);
            }
        });
    }

    /**
     * Syncs the cached copy, then copies it byte by byte through a 1 KB buffer to the chosen local
     * file, all inside the sync callback.
     */
    private static class SaveLocalTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... args)
        {
            final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) args[0];
            final File localFile = (File) args[1];
            connection.SyncCachedFile(thisDrawing.m_Item,
                    connection.GetCurrentFolderVirtualPath(),
                    true,
                    false,
                    new CFxAresKudoConnection.OnSyncCachedFileListener()
                    {

                        @Override
                        public void onResult(String cachedFileName)
                        {
                            if (cachedFileName == null)
                                return;
                            FileInputStream inputStream = null;
                            OutputStream outputStream = null;
                            try
                            {
                                File cachedFile = new File(cachedFileName);
                                inputStream = new FileInputStream(cachedFile);
                                outputStream = new FileOutputStream(localFile);
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buf)) != -1)
                                    outputStream.write(buf, 0, len);
                                inputStream.close();
                                outputStream.flush();
                                outputStream.close();
                                // The greedy pattern strips everything up to the last dot. For
                                // example, photo.final.JPG gives jpg; a name without a dot gives
                                // the whole name in lower case.
                                String ext = localFile.getName().replaceFirst(".*\\.", "").toLowerCase();
                                // Only image extensions are broadcast to the media scanner, so
                                // that they appear in gallery apps.
                                if (ext.matches("(bmp|gif|jpeg|jpg|png)"))
                                {
                                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.fromFile(localFile));
                                        CFxApplication.GetApplication().GetBrowser().sendBroadcast(scanIntent);
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                CFxFileBrowser.closeQuietly(outputStream);
                                // A partial file is removed only if the output stream was opened.
                                // A failure while opening the input leaves any existing file at
                                // that path alone.
                                if (outputStream != null)
                                    localFile.delete();
                                final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                                browser.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        new AlertDialog.Builder(browser)
                                        .setMessage(browser.getString(R.string.copy_error) + " " + localFile.getName())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                                    }
                                });
                            }
                            finally
                            {
                                // Covers the success path and any exception other than
                                // IOException; closing again after the explicit close() calls
                                // above is harmless.
                                CFxFileBrowser.closeQuietly(inputStream);
                                CFxFileBrowser.closeQuietly(outputStream);
                            }
                        }
                    });
            return null;
        }

    }

    /**
     * Shows the spinner and captures the current folder path now, so cleanup later targets the
     * folder the user was in when choosing Delete.
     */
    protected void Delete()
    {
        CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Delete File");
        if (m_Progressor.getVisibility() == View.VISIBLE)
            return;
        m_Progressor.setVisibility(View.VISIBLE);
        new DeleteTask().execute(this, CFxApplication.GetApplication().GetBrowser().GetAresKudo().GetCurrentFolderVirtualPath());
    }

    /**
     * Sends a cloud delete. On success it removes any local copy and rebuilds the list on the UI
     * thread; on failure it shows an error. Either way the spinner is hidden first.
     */
    private static class DeleteTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... args)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            final CFxAresKudoConnection connection = browser.GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) args[0];
            final String sParentPath = (String) args[1];
            connection.requestDeleteFile(thisDrawing.m_Item, new CFxCloudStorage.OnDeleteFileListener()
            {
                @Override
                public void onResult(final boolean result)
                {
                    browser.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            thisDrawing.m_Progressor.setVisibility(View.GONE);
                            if (result)
                            {
                                // May show the confirmation dialog if the local copy was modified
                                // offline, before the list is rebuilt.
                                thisDrawing.RemoveFromDevice(sParentPath);
                                browser.GetFileList().Rebuild();
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(browser);
                                builder.setMessage(R.string.kudo_cannot_delete_file);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();
                            }
                        }
                    });
                }

            });
            return null;
        }
    }

    /**
     * Closes the file session only if this drawing was opened, so a drawing that was only browsed
     * causes no request.
     */
    void Free()
    {
        if (m_bOpened)
        {
            new FreeTask().execute(this);
        }
    }


    private static class FreeTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... args)
        {
            final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) args[0];
            connection.requestFileClose(thisDrawing.m_Item);
            return null;
        }
    }

    /**
     * Only the exact value "true" of offlineModified at the path from GetFullPathName counts; a
     * missing attribute means unmodified.
     */
    @Override
    public boolean IsOfflineFileModified()
    {
        final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        return "true".equals(attrs.getxattr(GetFullPathName(),"offlineModified"));
    }

    @Override
    public boolean IsAvailableInCache()
    {
        return m_Item.isAvailableInCache;
    }

    @Override
    public boolean IsAvailableInCloud()
    {
        return m_Item.isAvailableInCloud;
    }

    /**
     * args[0] is the drawing and args[1] a Boolean force-download flag. On success the item is
     * marked cached, its offlineModified attribute reset to "false", and its file time set one
     * second ahead of now.
     */
    protected static class DownloadTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... args)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            final CFxAresKudoConnection connection = browser.GetAresKudo();
            final CFxAresKudoDrawing rThis = (CFxAresKudoDrawing) args[0];
            final boolean bForceDownload = (Boolean) args[1];
            final CFxKudoItem item = rThis.m_Item;
            // Called from the background thread; progressSpinner posts the change to the UI
            // thread.
            progressSpinner(rThis, true);
            connection.SyncCachedFile(
                    item,
                    connection.GetCurrentFolderVirtualPath(),
                    true,
                    bForceDownload,
                    new CFxAresKudoConnection.OnSyncCachedFileListener()
                    {
                        @Override
                        public void onResult(String cachedFileName)
                        {
                            progressSpinner(rThis, false);
                            if (cachedFileName != null)
                            {
                                item.isAvailableInCache = true;
                                CFxFileAttributes.getInstance().setxattr(cachedFileName, "offlineModified", "false");
                                new File(cachedFileName).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
                                browser.NotifyDataSetChanged();
                            }
                        }
                    });
            return null;
        }
    }

    /**
     * args are the source drawing, the destination drawing and the destination file URI. It
     * uploads the source's cached file under a session on the destination item, then on HTTP 200
     * moves the local file to the destination path and updates cache state.
     */
    private static class UploadTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... args)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            final CFxAresKudoConnection connection = browser.GetAresKudo();
            final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) args[0];
            final CFxAresKudoDrawing dstDrawing = (CFxAresKudoDrawing) args[1];
            final String dstFileUri = (String) args[2];
            final CFxKudoItem item = thisDrawing.m_Item;
            final CFxKudoItem dstItem = dstDrawing.m_Item;
            final String fileName;
            final String fileId;
            progressSpinner(thisDrawing, true);
            fileName = thisDrawing.GetFullPathName();
            // Destination path has the same form as GetFullPathName, but uses dstFileUri instead
            // of the display name.
            final String dstFileName = CFxAresKudoConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() + File.separator + dstFileUri;
            // Marked modified before the upload starts, so if the upload fails the source still
            // shows as needing sync.
            CFxFileAttributes.getInstance().setxattr(fileName, "offlineModified", "true");
            // The id comes from the destination item; if that is empty, from the id attribute
            // stored on the destination cache file, which is then copied back to the item.
            if (!dstItem.id.isEmpty())
                fileId = dstItem.id;
            else
            {
                fileId = CFxFileAttributes.getInstance().getxattr(dstFileName, "id");
                if(fileId != null)
                    dstItem.id = fileId;
            }
            Log.i(LOG_TAG, "+++ Going to request file session");
            connection.requestFileOpen(dstItem,
                    new CFxCloudStorage.OnFileOpenListener()
                    {
                        @Override
                        public void onResult(boolean bSuccess, CFxCloudStorage.CFxKudoFileSession session)
                        {
                            // A refused session request shows the "being edited" message. The
                            // close request and spinner reset still run.
                            if (!bSuccess)
                            {
                                connection.requestFileClose(dstItem);
                                progressSpinner(thisDrawing, false);
                                browser.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        new AlertDialog.Builder(browser)
                                        .setTitle(R.string.upload_to_cloud_title)
                                        .setMessage(R.string.upload_being_edited)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                                    }
                                });
                                return;
                            }
                            // Once the session request has succeeded, hasFileSession records
                            // whether the network is available at this moment.
                            final boolean gotSession = LicensingAndroidUtils.isNetworkAvailable();
                            dstItem.hasFileSession = gotSession;
                            Log.i(LOG_TAG, "+++ file session " + (dstItem.hasFileSession ? "got (edit mode)":"dubious") + ", start of upload");
                            try
                            {
                                connection.SyncAreskudoFile(dstItem, fileName, new CFxCloudStorage.OnUpdateFileContentListener()
                                {
                                    @Override
                                    public void onResult(int responseCode)
                                    {
                                        // The session is closed and the spinner hidden before the
                                        // response code is checked, so both happen on success and
                                        // on error.
                                        connection.requestFileClose(dstItem);
                                        progressSpinner(thisDrawing, false);
                                        if (responseCode == 200)
                                        {
                                            Log.v(LOG_TAG, "file uploaded (1)");
                                            CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                                            // Different paths mean the upload went to another
                                            // name: the source file replaces the destination file,
                                            // and the source item loses its cached state and
                                            // attributes.
                                            if (!fileName.equals(dstFileName))
                                            {
                                                File dstFile = new File(dstFileName);
                                                dstFile.delete();
                                                new File(fileName).renameTo(dstFile);
                                                item.isAvailableInCache = false;
                                                attrs.delete(fileName);
                                            }
                                            dstItem.isAvailableInCache = true;
                                            attrs.setxattr(dstFileName, "offlineModified", "false");
                                            attrs.setxattr(dstFileName, "id", fileId);
                                            new File(dstFileName).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
                                            // When uploading into another drawing, a source that
                                            // was never in the cloud has its row removed, because
                                            // its file was moved away.
                                            if ((thisDrawing != dstDrawing) && !thisDrawing.IsAvailableInCloud())
                                                browser.RemoveEntry(thisDrawing);
                                            browser.NotifyDataSetChanged();
                                        }
                                        else
                                        {
                                            int strId;
                                            // Known codes get a specific explanation. For example,
                                            // 403 uses upload_error_403, while 409 falls back to
                                            // the generic upload_error. The code is also shown in
                                            // the formatted message.
                                            switch (responseCode)
                                            {
                                                case 400:
                                                    strId = R.string.upload_error_400;
                                                    break;
                                                case 401:
                                                    strId = R.string.upload_error_401;
                                                    break;
                                                case 403:
                                                    strId = R.string.upload_error_403;
                                                    break;
                                                case 404:
                                                    strId = R.string.upload_error_404;
                                                    break;
                                                case 500:
                                                    strId = R.string.upload_error_500;
                                                    break;
                                                default:
                                                    strId = R.string.upload_error;
                                            }

                                            final WaitObject wait = new WaitObject();
                                            Resources resources = CFxApplication.GetApplication().getResources();
                                            final String formattedErrorMsg = String.format(resources.getString(R.string.upload_error_format), responseCode, resources.getString(strId));
                                            browser.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    new AlertDialog.Builder(browser)
                                                    .setTitle(R.string.upload_to_cloud_title)
                                                    .setMessage(formattedErrorMsg)
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            wait.resume();
                                                        }
                                                    })
                                                    .show();
                                                }
                                            });
                                            // Blocks the callback thread until the user taps OK.
                                            wait.suspend();
                                        }
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                Log.e(LOG_TAG, "unexpected exception", e);
                                connection.requestFileClose(dstItem);
                                progressSpinner(thisDrawing, false);
                                browser.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        new AlertDialog.Builder(browser)
                                        .setTitle(R.string.upload_to_cloud_title)
                                        .setMessage(R.string.upload_error)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                                    }
                                });
                            }
                        }
                    });
            return null;
        }
    }

        /**
         * args are the drawing, the local file name and the remote file name. It creates the file
         * in the connection's current cloud folder from the cached file at the local name.
         */
        private static class UploadNewFileTask extends AsyncTask<Object, Void, Void>
        {
            @Override
            protected Void doInBackground(Object... args)
            {
                final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                final CFxAresKudoConnection connection = browser.GetAresKudo();
                CFxKudoItem dstFolder = connection.GetCurrentFolder();
                final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) args[0];
                final String filenameTailLocal = (String) args[1];
                final String filenameTailRemote = (String) args[2];
                final CFxKudoItem item = thisDrawing.m_Item;
                progressSpinner(thisDrawing, true);
                final String sFoldername = CFxAresKudoConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() + File.separator;
                final String sFilename = sFoldername + filenameTailLocal;
                try {
                    connection.RequestNewFile(filenameTailRemote, dstFolder, sFilename, new CFxCloudStorage.OnCreateFileListener() {
                        @Override
                        public void onResult(boolean bSucceeded, String message) {
                            progressSpinner(thisDrawing, false);
                            if (bSucceeded)
                            {
                                // On success the item is marked in the cloud and the local file is
                                // marked unmodified. The old id attribute is removed, and the file
                                // time is set one second ahead.
                                item.isAvailableInCloud = true;
                                final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                                attrs.setxattr(sFilename, "offlineModified", "false");
                                attrs.removexattr(sFilename, "id");
                                File file = new File(sFilename);
                                file.setLastModified(Calendar.getInstance().getTimeInMillis()+1000);
                                // The attributes above are set on the local name before the rename
                                // to the remote name in the same folder.
                                if (!filenameTailLocal.equals(filenameTailRemote))
                                {
                                    final String parentDir = file.getParent();
                                    if (parentDir != null)
                                    {
                                        File newFile=new File(parentDir + File.separator + filenameTailRemote);
                                        file.renameTo(newFile);
                                    }

                                }
                                browser.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        browser.GetFileList().Rebuild();
                                    }
                                });
                            } else
                            {

                                final WaitObject wait = new WaitObject();
                                browser.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        String formattedErrorMsg;
                                        Resources resources = CFxApplication.GetApplication().getResources();
                                        // If the folder carries an availableInCloud attribute, the
                                        // failure is a plain upload error and the file is flagged
                                        // as modified offline; otherwise the message explains that
                                        // the cloud folder is missing.
                                        if (CFxFileAttributes.getInstance().getxattr(sFoldername, "availableInCloud") != null)
                                        {
                                            formattedErrorMsg = resources.getString(R.string.upload_error);
                                            CFxFileAttributes.getInstance().setxattr(sFilename, "offlineModified", "true");
                                        } else
                                        {
                                            formattedErrorMsg = String.format("%s\n\n%s", resources.getString(R.string.missing_cloud_folder_part1), resources.getString(R.string.missing_cloud_folder_part2));
                                        }
                                        new AlertDialog.Builder(browser)
                                                .setTitle(R.string.upload_to_cloud_title)
                                                .setMessage(formattedErrorMsg)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // Retry starts a new task with the same three
                                                        // arguments, so the whole create request runs again.
                                                        new UploadNewFileTask().execute(thisDrawing, filenameTailLocal, filenameTailRemote);
                                                        wait.resume();
                                                    }
                                                })
                                                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        wait.resume();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                                // Blocks the callback thread until the user picks Retry or Close.
                                wait.suspend();
                            }
                        }
                    });
                }catch (Exception e)
                {
                    Log.e(LOG_TAG,"unexpected exception",e);
                    progressSpinner(thisDrawing, false);
                    browser.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new AlertDialog.Builder(browser)
                                    .setTitle(R.string.upload_to_cloud_title)
                                    .setMessage(R.string.upload_error)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    });
                }
                return null;
            }
        }

    /**
     * doInBackground only passes the drawing through and stores args[1] as the initial name. The
     * dialogs and the lookup start in onPostExecute, which runs on the UI thread.
     */
    static class UploadNewFileOrRenameTask extends AsyncTask<Object, Void, CFxAresKudoDrawing>
    {
        String initialNewName = null;

        @Override
        protected CFxAresKudoDrawing doInBackground(Object... args)
        {
            initialNewName = (String) args[1];
            return (CFxAresKudoDrawing) args[0];
        }

        @Override
        protected void onPostExecute(final CFxAresKudoDrawing rThis)
        {
            CFxFileEditDialog.CFxOnNewFileNameDialogResult onNewFileNameDialogResult = new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
            {
                @Override
                public void doAction(final String name)
                {
                    final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

                    // Ask the provider whether this name already exists in the cloud
                    ((CFxAresKudoContentProvider) browser.GetFileList().GetProvider()).ItemForCloudObjectName(name, new CFxAresKudoContentProvider.OnRemoteFileFound()
                    {

                        @Override
                        public void onDone(final CFxFileBrowserItem finalDrawing)
                        {
                            // Response for Provider Filename check
                            if ((finalDrawing == null) || (!finalDrawing.IsAvailableInCloud()))
                                new UploadNewFileTask().execute(rThis, rThis.GetFileUri(), name);
                            else
                            {
                                // Name already exists in the cloud
                                if (finalDrawing instanceof CFxAresKudoDrawing)
                                {
                                    // A name given in advance that already exists is dropped, and
                                    // the task restarts with null so that the user is asked for a
                                    // name.
                                    if (initialNewName != null)
                                        new UploadNewFileOrRenameTask().execute(rThis, null);
                                    else
                                    {
                                        rThis.AskForRename(R.string.rename_file_exists, name, new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
                                        {
                                            @Override
                                            public void doAction(String newFileName)
                                            {
                                                // While m_AskForOverwrite is set, the new name goes
                                                // through a fresh task and is checked again.
                                                // Otherwise the local file is uploaded over the
                                                // existing drawing under that name.
                                                if (rThis.m_AskForOverwrite)
                                                    new UploadNewFileOrRenameTask().execute(rThis, newFileName);
                                                else
                                                    new UploadTask().execute(rThis, finalDrawing, newFileName);
                                            }
                                        });
                                    }
                                } else
                                {
                                    // A clash with an item that is not a cloud drawing cannot be
                                    // resolved here, so only an error dialog with a Back button is
                                    // shown.
                                    Resources resources = CFxApplication.GetApplication().getResources();
                                    new AlertDialog.Builder(browser)
                                            .setTitle(R.string.file_exists_title)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage(resources.getString(R.string.copy_error) + " " + name)
                                            .setNeutralButton(R.string.back, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    });
                }
            };

            // With no initial name the user is asked, with the file URI as the default. A given
            // name skips the dialog and goes straight to the cloud check.
            if (initialNewName == null)
                CFxFileEditDialog.NewFileNameDialog(rThis.GetFileUri(), onNewFileNameDialogResult);
            else
                onNewFileNameDialogResult.doAction(initialNewName);
        }
    }
}

/*
 * Hosts one open drawing: it takes the file name and startup command from the launching intent or
 * from saved state, builds the ribbon, properties button and action-bar menu, and turns every user
 * action into a command string that ExecuteCommand posts to the application's message queue. The
 * command and message loop call back into it (OnCommandStarted, OnCommandEnded,
 * OnMessageLoopStarted, CheckHotGrip, SetDeselectVisibile) to update shared state such as
 * m_bHasSelection, m_ribbonState with m_oldState, m_iHotGripCount and the visible dock widget
 * list. View changes from those callbacks go through runOnUiThread. Saved drawings, results from
 * other activities and permission answers feed back into the intent result code, the image
 * chooser, the scanner result and the message loop's Suspend and Resume. Toasts shown through
 * ShowToast are tracked and cancelled on pause, resume and destroy.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvaria.inappbilling.util.IabHelper;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.ui.CFxAction;
import com.pelvaria.ui.CFxDockWidgetArea;
import com.pelvaria.ui.CFxDockWidgetFrame;
import com.pelvaria.ui.CFxLayoutItem;
import com.pelvaria.ui.CFxMenu;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements View.OnClickListener so CFxButtonTool views can use the activity as their click
 * handler, and the permission callback so runtime permission answers reach the listeners and the
 * message loop.
 */
public class CFxDocumentActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "CFxDocumentActivity";
    private static int s_nextGLResumeDelay = 0;
    /**
     * The two selection modes. SwitchSelectionMode flips between them, and clearing the selection
     * in SetDeselectVisibile always resets the mode to eAddMode.
     */
    public static final int eAddMode = 0;
    public static final int eRemoveMode = 1;
    /**
     * Set true by OnCommandStarted and false by OnCommandEnded, and kept across recreation.
     * IsInsideCommand does not read it and asks the native side instead.
     */
    private boolean m_bInsideCommand;
    /**
     * The ribbon's current display state. The ribbon is hidden exactly when this is
     * RibbonState.View.
     */
    private RibbonState m_ribbonState;
    /**
     * State to return to when the ribbon is toggled while a selection exists, or when a selection
     * forces the ribbon back into view.
     */
    private RibbonState m_oldState;
    /**
     * UIDs of document-menu items whose titles are dimmed in onMenuOpened while the license is
     * expired. onCreate fills it with DM_PDFEXPORT only.
     */
    private ArrayList<String> m_disabledMenus;
    /**
     * Menu item whose UID is DM_RIBBON. It is null until onCreateOptionsMenu finds it, so every
     * use is guarded.
     */
    private MenuItem m_RibbonToggleMenuItem;
    /**
     * Holds RESULT_OK or RESULT_CANCELED for the launching app, as set by OnDocumentOpened and
     * OnDrawingSaved. The initial 0 equals RESULT_CANCELED.
     */
    public int m_iIntentResultCode = 0;
    private boolean m_bHasSelection = false;
    /**
     * True only while a selection has pulled the ribbon out of View state, so losing that
     * selection knows it may hide the ribbon again.
     */
    private boolean m_ribbonSelShowed = false;
    private CFxRibbon m_Ribbon;
    /**
     * IDs of dock widgets reported visible, without duplicates. Auto hide and show use it, and so
     * does periodic validation. Hiding them during a command leaves the IDs in place so they can
     * be restored.
     */
    private ArrayList<Integer> m_visibleDockwidgets;
    private CFxAresView m_View;
    private CFxProgressor m_Progressor;
    private CFxLayerManagerJni m_LayerManager;
    private CFxRegenAbortController m_RegenAbortController;
    private CFxVoiceNoteRecorder m_VoiceNoteRecorder;
    /**
     * Links each document-menu definition to the MenuItem built for it. It is null until
     * onCreateOptionsMenu runs, which RefreshActionBar checks before using it.
     */
    private List<Pair<CFxMenuItemInfo, MenuItem>> m_ItemDefinition2MenuItemList;
    /**
     * Filled from the bar scanner result and read back through GetScannerResult.
     */
    private String m_scannerResult;
    private String m_sFileName;
    /**
     * True when the startup command begins with _OPENCLOUD or _NEWCLOUD. It is cleared once the
     * drawing is saved under a new name.
     */
    private boolean m_isCloudFile = false;
    /**
     * True when the launching intent was a view or edit action from another app. It controls
     * writing back on save and several menu states.
     */
    private boolean m_isFileSentFromOtherApp = false;
    /**
     * Computed in OnDocumentOpened. It disables the save item in onMenuOpened.
     */
    private boolean m_bFileIsReadOnly = false;
    private CFxLoadingDialog mLoadingDialog;
    private Menu m_Menu;
    private CFxLayoutItem m_TopBar;
    private CFxLayoutItem m_BottomBar;
    private Toast m_Toast;
    private int m_iButtonState = -1;
    private boolean m_bToastShown = false;
    /**
     * Recomputed from the license on every onMenuOpened.
     */
    private boolean m_simpleMode = false;

    /**
     * Any mode other than eAddMode becomes eAddMode, so repeated calls alternate add, remove, add.
     */
    public void SwitchSelectionMode() {
        if (m_SelectMode == eAddMode) m_SelectMode = eRemoveMode;
        else m_SelectMode = eAddMode;
    }

    public int GetSelectionMode() {
        return m_SelectMode;
    }

    /**
     * Stores one listener per permission request code. The code must be below
     * NUMBER_OF_PERMISSIONS or the array store throws. A later registration for the same code
     * replaces the earlier one, and onRequestPermissionsResult calls it once and then clears it.
     */
    void setOnPermissionResultListener(int permissionCde, OnPermissionResultListener listener) {
        listeners[permissionCde] = listener;
    }

    /**
     * One-shot callback told whether the first permission of a request was granted.
     */
    static abstract class OnPermissionResultListener {
        public abstract void onPermissionResult(boolean permissionGranted);
    }

    /**
     * Indexed directly by permission request code, so slot 0 is never used by the codes declared
     * below.
     */
    OnPermissionResultListener[] listeners = new OnPermissionResultListener[NUMBER_OF_PERMISSIONS];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the initialization check, so the view hierarchy exists
        // even if the activity finishes at once.
        setContentView(R.layout.document);

        // Without an initialized application the activity finishes before any field is set.
        // onCreateOptionsMenu repeats the same check for that reason.
        if (!CFxApplication.GetApplication().IsInitialized()) {
            this.finish();
            return;
        }

        // Registers itself first so code that looks up the active document, such as the license
        // check in onResume and the image chooser permission branch, finds this instance.
        CFxApplication.GetApplication().SetActiveDocument(this);

        // Stays empty on the saved-state path, so recreation takes the branch below that
        // re-initializes layers and regenerates instead of re-running the startup command.
        String command = "";

        // Saved state counts only when it holds the "filename" key written by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("filename")) {
            m_sFileName = savedInstanceState.getString("filename");
            m_bInsideCommand = savedInstanceState.getBoolean("insideCommand");
            m_bHasSelection = savedInstanceState.getBoolean("selection");
            // The ribbon state is stored as an enum ordinal, so the saved int must be a valid
            // index into RibbonState.values().
            m_ribbonState = RibbonState.values()[savedInstanceState.getInt("ribbon")];
            m_iHotGripCount = savedInstanceState.getInt("grip_count");
            m_isCloudFile = savedInstanceState.getBoolean("isCloudFile");
            m_isFileSentFromOtherApp = savedInstanceState.getBoolean("isFileSentFromOtherApp");
        } else {
            // The launch intent must carry extras with a non-null "command". getString returns
            // null for a missing key, and the startsWith call below would then throw.
            Bundle extras = getIntent().getExtras();
            m_sFileName = extras.getString("file");
            m_bInsideCommand = false;
            m_bHasSelection = false;
            String dir = extras.getString("folder");

            if (dir == null) {
                if (m_sFileName != null && !m_sFileName.isEmpty()) {
                    // The regex removes the trailing run of non-slash characters, so
                    // "/sdcard/drawings/plan.dwg" becomes "/sdcard/drawings/". A name without any
                    // slash becomes "", which the separator step below turns into "/".
                    dir = m_sFileName.replaceFirst("[^/]*$", "");
                } else {
                    dir = CFxApplication.GetApplication().GetDrawingPath();
                }
            }

            // dir can still be null if the application returns no drawing path. In that case the
            // initial directory is left unset.
            if (dir != null) {
                if (!dir.endsWith(File.separator)) {
                    dir += File.separator;
                }

                CFxJNIEntryPoint.SetInitialDirPath(0, dir);
            }

            m_ribbonState = RibbonState.Full; // force full mode
            command = extras.getString("command");

            // Only the command prefix decides whether the file is a cloud file. For example,
            // "_OPENCLOUD x" sets the flag and "_OPEN x" does not.
            if (command.startsWith("_OPENCLOUD") || command.startsWith("_NEWCLOUD")) {
                m_isCloudFile = true;
            }

            // Decided from the intent action. It later limits Save As and PDF export and triggers
            // the write-back in OnDrawingSaved.
            m_isFileSentFromOtherApp = CFxStartupActivity.isActionViewOrActionEdit(getIntent());
        }

        // Gives the selection and ribbon-toggle logic a baseline equal to the starting state.
        m_oldState = m_ribbonState;

        m_View = (CFxAresView) this.findViewById(R.id.mView);

        m_Ribbon = (CFxRibbon) this.findViewById(R.id.ribbon);

        Button propertiesBtn = (Button) this.findViewById(R.id.btn_propertieswindow);

        // A resource integer of 0 turns the properties feature off by hiding both its button and
        // its arrow image.
        if (getResources().getInteger(R.integer.feature_properties) == 0) {
            propertiesBtn.setVisibility(View.GONE);
            findViewById(R.id.iv_propertieswindow).setVisibility(View.GONE);
        }

        // Decides open or close from the left dock area's visibility at click time, then runs the
        // matching show or hide properties command.
        propertiesBtn.setOnClickListener(new View.OnClickListener() {
            // The button's left padding before the first open. A value of 0 means it has not been
            // captured yet.
            int closedPadding = 0;

            @Override
            public void onClick(View v) {
                if (CFxDocumentActivity.this.findViewById(R.id.leftdockarea).getVisibility() == View.VISIBLE) {
                    String cmd = "^C^C_HIDEPROPERTIES\n";
                    ExecuteCommand(cmd);

                    if (closedPadding != 0) {
                        // Closing restores the padding captured before the first open.
                        v.setPadding(closedPadding, 0, 0, 0);
                    }
                } else {
                    String cmd = "^C^C_PROPERTIES\n";
                    ExecuteCommand(cmd);

                    // first state has padding left 0 in button
                    // to draw a arrow into the left dockwidget the padding needs to be around 4dp
                    if (closedPadding == 0) {
                        // Captured only once, because after the first open the padding has already
                        // been reduced.
                        closedPadding = v.getPaddingLeft();
                    }
                    if (closedPadding != 0) {
                        // Integer math shortens the padding to three fifths. For example, 20 px
                        // becomes 12 px and 7 px becomes 4 px.
                        v.setPadding(closedPadding * 3 / 5, 0, 0, 0);
                    }

                    //  no interaction with editing entities in free mode
                    if (LicensingAndroidUtils.getInstance().isExpired()) {
                        // Only informs the user. The properties command above has already been
                        // posted.
                        Toast toast = Toast.makeText(CFxApplication.GetApplication(), R.string.editing_entities_not_availabe, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        // Created before InitUI, which configures its style and cancel behaviour.
        m_Progressor = new CFxProgressor(this);
        CFxApplication.GetApplication().GetUserIO().SetDocument(this);
        // The layer manager is created later, either in the no-command branch below or in
        // OnDocumentActivated. The voice note recorder is created on first request.
        m_LayerManager = null;
        m_RegenAbortController = new CFxRegenAbortController();
        m_VoiceNoteRecorder = null;

        // AutoHide stuff
        m_visibleDockwidgets = new ArrayList<Integer>();

        //The items in this menu are disabled in simpleMode;
        m_disabledMenus = new ArrayList<>();
        m_disabledMenus.add("DM_PDFEXPORT");

        // Needs m_Progressor, m_Ribbon and m_bHasSelection to be set, because it styles the
        // progressor and picks the ribbon tool set from the selection flag.
        InitUI(savedInstanceState);

        if (!command.isEmpty()) {
            // Titles the bar with the name after the last slash. For example,
            // "/sdcard/drawings/plan.dwg" gives "[plan.dwg]". m_sFileName must be non-null on this
            // path.
            String titleString = "[" + m_sFileName.replaceFirst(".*/", "") + "]";
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(titleString);
            }

            // Goes through the availability check in ExecuteCommand like any other command, so an
            // unavailable startup command is dropped.
            ExecuteCommand(command);
        } else {
            CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();

            // The manager object is created here, but its Init is posted to the message queue
            // ahead of the regen event rather than run on the UI thread.
            m_LayerManager = new CFxLayerManagerJni();
            queue.PostMessage(queue.new CFxRunnableEvent(new Runnable() {
                @Override
                public void run() {
                    m_LayerManager.Init();
                }
            }));
            queue.PostMessage(queue.new CFxRegenEvent());
        }
        // The two expiry checks are independent, and each one that is true shows its own welcome
        // toast.
        LicensingAndroidUtils instance = LicensingAndroidUtils.getInstance();
        if (instance.isExpiredFull()) {
            Toast.makeText(CFxApplication.GetApplication(), R.string.licensing_welcome_simple_mode2, Toast.LENGTH_LONG).show();
        }
        if (instance.isExpiredTrial()) {
            Toast.makeText(CFxApplication.GetApplication(), R.string.licensing_welcome_simple_mode, Toast.LENGTH_LONG).show();
        }
        // Pans the window instead of resizing it when the soft keyboard appears.
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        m_sFileName = inState.getString("filename");
        m_bInsideCommand = inState.getBoolean("insideCommand");
        m_bHasSelection = inState.getBoolean("selection");
        m_ribbonState = RibbonState.values()[inState.getInt("ribbon")];
        m_oldState = m_ribbonState;
        m_iHotGripCount = inState.getInt("grip_count");
        m_isCloudFile = inState.getBoolean("isCloudFile");
        m_isFileSentFromOtherApp = inState.getBoolean("isFileSentFromOtherApp");

        // The ribbon shows for every state except View.
        m_Ribbon.setVisibe(m_ribbonState != RibbonState.View);
        m_Ribbon.RestoreState(inState);

        CFxApplication.GetApplication().GetCommandBar().RestoreState(inState);
        CFxApplication.GetApplication().GetUserIO().RestoreState(inState);

        // getInt yields 0 when the bundle has no "action_bar_state" key.
        int actionBarState = inState.getInt("action_bar_state");

        // after rotation
        if (m_Menu != null) {
            UpdateActionBar(actionBarState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        saveInstanceState.putString("filename", m_sFileName);
        saveInstanceState.putBoolean("insideCommand", m_bInsideCommand);
        saveInstanceState.putBoolean("selection", m_bHasSelection);
        saveInstanceState.putInt("ribbon", m_ribbonState.ordinal());
        saveInstanceState.putInt("grip_count", m_iHotGripCount);
        saveInstanceState.putBoolean("isCloudFile", m_isCloudFile);
        saveInstanceState.putBoolean("isFileSentFromOtherApp", m_isFileSentFromOtherApp);

        CFxApplication.GetApplication().GetUserIO().SaveState(saveInstanceState);
        CFxApplication.GetApplication().GetCommandBar().SaveState(saveInstanceState);

        // m_Ribbon stays null when onCreate returned early, so it is guarded here.
        if (m_Ribbon != null) {
            m_Ribbon.SaveState(saveInstanceState);
        }

        super.onSaveInstanceState(saveInstanceState);
    }

    /**
     * An empty command string marks idle. Any other string hides dock widgets, the properties
     * button and the ribbon. Document menu items are disabled in both cases, on the UI thread.
     */
    public void OnMessageLoopStarted(String strCommand) {
        if (strCommand.length() != 0)  // not idle
        {
            AutoHideDockwidgets(); // auto hide dw's while working on a command
        }

        // Maybe it would be nicer to do this stuff every time the ribbon is updated, but this might be not that easy
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CFxDocumentMenu.DisableAllItems(m_ItemDefinition2MenuItemList);
            }
        });
    }

    public void OnMessageLoopEnded() {

    }

    // return true if the current file was sent from another app to Ares
    public boolean IsFileSentFromOtherApp(){
        return m_isFileSentFromOtherApp;
    }

    // Does a command actually runs
    public boolean IsInsideCommand() {
        // Queries the native side rather than m_bInsideCommand, so the answer follows the command
        // engine even between the started and ended callbacks.
        return CFxJNIEntryPoint.IsInsideCommand();
    }

    /**
     * Queues a regeneration and marks a command as running.
     */
    public void OnCommandStarted() {
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.AddMessage(queue.new CFxRegenEvent());

        m_bInsideCommand = true;
    }

    /**
     * Last hot grip count seen by CheckHotGrip. It is kept across recreation and reset to 0 when
     * the selection is cleared.
     */
    public int m_iHotGripCount = 0;

    public int GetHotGripPointCount() {
        return m_iHotGripCount;
    }

    /**
     * Restores the UI hidden in OnMessageLoopStarted. The dock widgets brought back are exactly
     * those still listed in m_visibleDockwidgets.
     */
    public void OnCommandEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-evaluates each action-bar item on the UI thread now that the command state
                // has changed.
                RefreshActionBar();
            }
        });

        AutoShowDockwidgets();

        m_bInsideCommand = false;

        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.AddMessage(queue.new CFxRegenEvent());
    }

    /**
     * A save under a new name turns the document into a plain local file unrelated to any calling
     * app. A save under the same name of a document sent by another app reports back to that app.
     */
    void OnDrawingSaved(String sFileName) {
        // A different filename indicates that the user intended to create a file
        // while sending one from a different app to Ares
        if (!sFileName.equals(m_sFileName)) {
            // Clearing both flags here means the write-back block below is skipped for saves under
            // a new name.
            m_sFileName = sFileName; // set new file name
            // When a file is saved, it becomes a local file
            m_isCloudFile = false;
            m_isFileSentFromOtherApp = false;
        }

        // Handle the case where another app triggered editing of local file
        if (m_isFileSentFromOtherApp)
        {
            final Intent intent = getIntent();

            // Only an edit action gets its original content replaced. Any other action from
            // another app just reports RESULT_OK.
            if (Intent.ACTION_EDIT.equals(intent.getAction())) { // Allow modification of original file
                ContentResolver resolver = getContentResolver();

                Uri originalUri = intent.getData();
                Bundle extras = intent.getExtras();
                String cachefile = null;
                if (extras != null) {
                    cachefile = extras.getString("file");
                    // An empty "file" extra is treated the same as a missing one, so no copy is
                    // attempted and the result code keeps its previous value.
                    if ("".equals(cachefile)) {
                        cachefile = null;
                        Log.e(LOG_TAG, "Unable to access cache file");
                    }
                }
                if (cachefile != null) {
                    OutputStream out = null;
                    try {
                        if (originalUri != null) {
                            // The content resolver opens the caller's URI for writing. Failure to
                            // open is reported as RESULT_CANCELED by the catch blocks below.
                            out = resolver.openOutputStream(originalUri);
                        } else {
                            Log.e(LOG_TAG, "Original URI unavailable for ACTION_EDIT");
                            m_iIntentResultCode = RESULT_CANCELED;
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "Resulting file could not be written for ACTION_EDIT");
                        m_iIntentResultCode = RESULT_CANCELED;
                    } catch (SecurityException e) {
                        Log.e(LOG_TAG, "Write access denied for ACTION_EDIT");
                        m_iIntentResultCode = RESULT_CANCELED;
                    }
                    if (null != out) {
                        // The result depends on both the copy and the close inside
                        // FileToOutputStream. out is null when opening failed, and the catch
                        // blocks have then already set RESULT_CANCELED.
                        m_iIntentResultCode = FileToOutputStream(cachefile, out) ? RESULT_OK : RESULT_CANCELED;
                    }
                }
            } else
                m_iIntentResultCode = RESULT_OK;
        }
    }

    /** Returns false when the copy or the closing of the output fails. */
    private static boolean FileToOutputStream(String cachefile, OutputStream out) {
        // Copies in 1024-byte chunks. For example, a 2500-byte file is written as 1024, 1024 and
        // 452 bytes before read returns -1.
        byte[] baf = new byte[1024];
        int bread = 0;
        InputStream inp = null;
        boolean bCopied = false;
        try {
            // A missing cache file throws FileNotFoundException, which is an IOException, so it
            // takes the logged false path.
            inp = new FileInputStream(cachefile);
            while ((bread = inp.read(baf)) != -1) {
                out.write(baf, 0, bread);
            }
            bCopied = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unexpected IO exception " + e.getMessage());
        } finally {
            try {
                // out is closed even when the input could not be opened, so the caller must not
                // use the stream afterwards. A failing close turns a completed copy into false.
                out.close();
                if (inp != null)
                    inp.close();
            } catch (IOException e) {
                bCopied = false;
                Log.e(LOG_TAG, "Unexpected IO exception " + e.getMessage());
            }
        }
        return bCopied;
    }

    public void OnDocumentOpened() {
        final Intent intent = getIntent();
        // A view request counts as successful as soon as the document opens.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            m_iIntentResultCode = RESULT_OK;

        // Check if file is readonly
        m_bFileIsReadOnly = ( m_sFileName != null && !m_sFileName.isEmpty() && !(new File(m_sFileName)).canWrite() );
    }

    /**
     * Hides the placeholders but keeps their IDs in m_visibleDockwidgets, so AutoShowDockwidgets
     * can restore exactly the same set. The properties button, its image and the ribbon are hidden
     * too.
     */
    public void AutoHideDockwidgets() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Integer dockWidgetId : m_visibleDockwidgets) {
                    CFxDockWidgetFrame.GetDockWidgetPlaceHolder(dockWidgetId).setVisibility(View.GONE);
                }

                findViewById(R.id.iv_propertieswindow).setVisibility(View.GONE);
                findViewById(R.id.btn_propertieswindow).setVisibility(View.GONE);
                m_Ribbon.setVisibe(false);
            }
        });
    }

    /**
     * Brings back the dock widgets hidden during a command and the ribbon, unless the ribbon is in
     * View state.
     */
    private void AutoShowDockwidgets() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Integer dockWidgetId : m_visibleDockwidgets) {
                    CFxDockWidgetFrame.GetDockWidgetPlaceHolder(dockWidgetId).setVisibility(View.VISIBLE);
                }

                // additional checks for property palette: show the associated buttons only when property palette is hidden
                CFxDockWidgetArea leftDockArea = CFxDockWidgetFrame.GetDockWidgetPlaceHolder(1);
                // The properties button and arrow return only when the left dock area (placeholder
                // 1) is hidden and the feature resource is 1, because an open palette replaces the
                // button.
                if ( leftDockArea != null && leftDockArea.getVisibility() == View.GONE  && getResources().getInteger(R.integer.feature_properties) == 1) {
                    findViewById(R.id.iv_propertieswindow).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_propertieswindow).setVisibility(View.VISIBLE);
                }

                m_Ribbon.setVisibe(m_ribbonState != RibbonState.View);
            }
        });
    }

    public void OnDockwidgetVisibilityChanged(int nWidgetId, boolean bVisible) {
        // Duplicates are never added, so a widget reported visible twice still appears once.
        if (bVisible) {
            if (!m_visibleDockwidgets.contains(nWidgetId)) {
                m_visibleDockwidgets.add(nWidgetId);
            }
        } else {
            // The cast makes this remove(Object). Passing the int directly would call remove(int)
            // and delete by position, so ID 1 would remove the second entry instead.
            m_visibleDockwidgets.remove((Integer) nWidgetId);
        }
        // Placeholder 1 is the left dock area, so its visibility drives the properties button:
        // shown while the area is hidden, hidden while it is open.
        if ( nWidgetId == 1 && getResources().getInteger(R.integer.feature_properties) == 1) {
            findViewById(R.id.iv_propertieswindow).setVisibility(bVisible ? View.GONE : View.VISIBLE);
            findViewById(R.id.btn_propertieswindow).setVisibility(bVisible ? View.GONE : View.VISIBLE);
        }
    }

    public CFxAresView GetOverallWindowGL() {
        return m_View;
    }

    public CFxRegenAbortController GetRegetAbortController() {
        return m_RegenAbortController;
    }

    public CFxRibbon GetRibbonBar() {
        return m_Ribbon;
    }

    public CFxCommandBar GetCommandBar() {
        return CFxApplication.GetApplication().GetCommandBar();
    }

    /**
     * Created on first request and reused afterwards.
     */
    public CFxVoiceNoteRecorder GetVoiceNoteRecorder() {
        if (m_VoiceNoteRecorder == null)
            m_VoiceNoteRecorder = new CFxVoiceNoteRecorder(this);

        return m_VoiceNoteRecorder;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!CFxApplication.GetApplication().IsInitialized()) {
            finish();
            return false;
        }

        // A custom action bar view means no menu is built, so m_Menu stays null and later
        // refreshes find an empty or missing pair list. getSupportActionBar must be non-null here.
        if (getSupportActionBar().getCustomView() != null) {
            m_Menu = null;
            return true;
        }

        // A new list is made on each rebuild, such as after invalidateOptionsMenu, so the pairs
        // always refer to the current Menu's items.
        m_ItemDefinition2MenuItemList = new ArrayList<>();

        CFxApplication app = CFxApplication.GetApplication();
        CFxMessageQueue queue = app.GetMessageQueue();
        List<CFxMenuItemInfo> definitionItems = app.GetUI().GetDocumentMenu();
        for (int i = 0; i < definitionItems.size(); i++) {
            final CFxMenuItemInfo fxMenuItemDef = definitionItems.get(i);

            MenuItem mItem = menu.add("");

            m_ItemDefinition2MenuItemList.add(new Pair<>(fxMenuItemDef, mItem));

            if (null != fxMenuItemDef.m_UID) {
                if (fxMenuItemDef.m_UID.compareToIgnoreCase("DM_RIBBON") == 0) {
                    // Remembers the ribbon toggle item and gives it the current state's title and
                    // icon at once, without a toast.
                    m_RibbonToggleMenuItem = mItem;
                    setMenuTabNoToast();
                }
            }

            mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // if the comment dockwidget is visible and the user clicked directly on the comments button
                    // the cloud tab should be hidden again
                    if ( fxMenuItemDef.m_UID != null && fxMenuItemDef.m_UID.compareToIgnoreCase("DM_COMMENTS") == 0 ) {
                        CFxDockWidgetArea commentDockWidget = CFxDockWidgetFrame.GetDockWidgetPlaceHolder(1);
                        if ( commentDockWidget.getVisibility() == View.VISIBLE && commentDockWidget.GetTabs().contains(fxMenuItemDef.m_Label) ) {
                            ExecuteCommand("^C^C_HIDECOMMENTS");
                            return true;
                        }
                    }
                    ExecuteCommand(fxMenuItemDef.m_Command);
                    return true;
                }
            });
        }

        m_Menu = menu;
        // Placement is set, titles, icons and enable states are filled, and everything is disabled
        // while a Java dialog is open, in that order.
        CFxDocumentMenu.UpdateShowAsAction(m_ItemDefinition2MenuItemList);
        RefreshActionBar();

        if (CFxJavaDialog.IsDialogActive())
            CFxDocumentMenu.DisableAllItems(m_ItemDefinition2MenuItemList);

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (CFxJavaDialog.IsDialogActive()) {
            if (menu != null) menu.close();

            closeOptionsMenu();

            return false;
        }

        // deactivate tool if active
        m_Ribbon.SetActiveTool(null);

        if (null != menu) {
            // Holds the negation of IsInsideCommand, so it is true only while no command runs, and
            // the items below are enabled only when idle.
            boolean bIsInsideCommand = !IsInsideCommand();

            MenuItem item;

            //enable depending on the file path
            item = CFxDocumentMenu.FindItem("DM_SAVE", m_ItemDefinition2MenuItemList);
            if (item != null)
                item.setEnabled(!m_bFileIsReadOnly && bIsInsideCommand);

            item = CFxDocumentMenu.FindItem("DM_SAVEAS",m_ItemDefinition2MenuItemList);
            if (item != null)
                item.setEnabled(!m_isFileSentFromOtherApp && bIsInsideCommand);

            item = CFxDocumentMenu.FindItem("DM_SENDTO",m_ItemDefinition2MenuItemList);
            // Needs a non-null file name. An empty name keeps Send To disabled.
            if (item != null)
                item.setEnabled(!m_sFileName.isEmpty() && bIsInsideCommand);

            item = CFxDocumentMenu.FindItem("DM_PDFEXPORT",m_ItemDefinition2MenuItemList);
            // Only changed for documents sent by another app, and then the expression is always
            // false, so PDF export is disabled. Otherwise it keeps the state RefreshActionBar gave
            // it.
            if (item != null && m_isFileSentFromOtherApp)
                item.setEnabled(!m_isFileSentFromOtherApp && bIsInsideCommand);

            m_simpleMode = LicensingAndroidUtils.getInstance().isExpired();
            if (m_simpleMode) {
                for (String key : m_disabledMenus) {
                    item = CFxDocumentMenu.FindItem(key, m_ItemDefinition2MenuItemList);
                    if (item != null) {
                        SpannableString spanString = new SpannableString(item.getTitle());
                        int start = 0;
                        int end = spanString.length();
                        // Colours the title white at alpha 76 of 255, about 30 percent. The item
                        // itself stays enabled.
                        spanString.setSpan(new ForegroundColorSpan(Color.argb(76, 255, 255, 255)), start, end, 0);
                        item.setTitle(spanString);
                    }
                }
            }

            // A resource value of 1 shows the feedback item, and any other value hides it.
            int feature_feedback_visible = getResources().getInteger(R.integer.FeatureFeedback);
            item = CFxDocumentMenu.FindItem("DM_FEEDBACK",m_ItemDefinition2MenuItemList);
            if (item != null)
                item.setVisible(feature_feedback_visible == 1);
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // close document and
                // return to my documents
                onBackPressed();
                ExecuteCommand("^C^C_RETURNHOME");

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Flush out all events now
        CFxApplication.GetApplication().GetAnalytics().Flush();
        // Cancel all toasts
        CancelAllToasts();

        super.onDestroy();
    }

    /**
     * Replaces any layer manager made in onCreate. Here Init runs directly on the calling thread
     * instead of being posted to the queue.
     */
    public void OnDocumentActivated() {
        m_LayerManager = new CFxLayerManagerJni();
        m_LayerManager.Init();
        CFxJNIEntryPoint.initFxConnection();
    }

    public CFxLayerManagerJni GetLayerManager() {
        return m_LayerManager;
    }

    /**
     * Switches the ribbon's selection tool only on transitions. For example, counts of 0 then 3
     * switch it on, 3 then 5 change nothing, and 5 then 0 switch it off. The stored count is
     * updated afterwards either way.
     */
    public void CheckHotGrip() {
        int hotGripCount = CFxJNIEntryPoint.GetHotGripCount();
        if (m_iHotGripCount == 0 && hotGripCount > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Ribbon.GetTools().SwitchSelectionTool(true);
                }
            });
        } else if (hotGripCount == 0 && m_iHotGripCount > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Ribbon.GetTools().SwitchSelectionTool(false);
                }
            });
        }
        m_iHotGripCount = hotGripCount;
    }

    public void OnDocumentClosed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GL view is paused along with the activity, and tracked toasts are cancelled.
        m_View.onPause();
        CancelAllToasts();
        CFxTimeBomb.IsVersionExpired(); //this will schedule the timer
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tell the application, that we are the current top Activity;
        // this is necessary, so that user interaction can be redirected
        // to the current Activity from the (global) message loop
        CFxApplication.GetApplication().SetTopActivity(this);
        CancelAllToasts();
        // With an expired version the GL view is not resumed. The expired screen starts and this
        // activity finishes.
        if (!CFxTimeBomb.IsVersionExpired()) {
            m_View.onResume();
        } else {
            startActivity(new Intent(this, CFxTimeBombExpiredActivity.class));
            finish();
        }

        // Runs the license check off the UI thread and compares the expiry state before and after
        // it. Only a change from not expired to expired shows the dialog. For example, false then
        // true shows it, while true then true or false then false do not.
        new AsyncTask<Void, Void, Void>() {

            @Override protected Void doInBackground(Void... params) {
                final LicensingAndroidUtils l = LicensingAndroidUtils.getInstance();
                boolean isExpired = l.isExpired();
                l.checkLicense(true);
                boolean checkResult = l.isExpired();
                if (!isExpired && checkResult) {
                    final CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
                    doc.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Disable highlighted Run Command
                            doc.GetRibbonBar().GetTools().GetRunCommandTool().RefreshCommandList();
                            // Re-selecting the current tool set refreshes the ribbon after the
                            // command list changed.
                            doc.GetRibbonBar().SetActiveToolSet(GetRibbonBar().GetActiveToolSet());

                            AlertDialog.Builder builder = new AlertDialog.Builder(doc);
                            if(l.isExpiredFull()){
                                builder.setMessage(R.string.licensing_welcome_simple_mode2);
                            } else {
                                builder.setMessage(R.string.licensing_welcome_simple_mode);
                            }
                            builder.setTitle(R.string.licensing_error_title);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // While a command runs, Back cancels instead of closing: an open Java dialog is cancelled
        // first, otherwise the command is interrupted the way the command bar's input mode
        // expects. When idle, Back posts _CLOSE.
        if (IsInsideCommand()) {
            if (CFxJavaDialog.IsDialogActive()) {
                CFxJavaDialog.GetActiveDialog().DoCancel();
            } else {
                if (CFxCommandBar.IsNewUserInputEnabled()) {
                    // If the backbutton is pressed while a command is running emit
                    // a CTRL-C to stop the pageflow for commands, that do it
                    String cmd = "^C^C";
                    ExecuteCommand(cmd);
                } else {
                    CFxApplication.GetApplication().GetCommandBar().EmitCancel();
                }
            }
        } else {
            CloseDocument();
        }
    }

    /**
     * Builds a popup from the CFxMenu on the UI thread. Each item's ID is its index in the
     * CFxMenu, so a click can be passed back with OnActivityTriggered(itemId).
     */
    public void ShowContextMenu(final CFxMenu cfxMenu, View view) {
        final View anchor = view;
        runOnUiThread(new Runnable() {
            public void run() {
                m_ActiveContextMenu = cfxMenu;

                final PopupMenu popup = new PopupMenu(CFxDocumentActivity.this, anchor);
                Menu poupMenu = popup.getMenu();

                int contextItemID = 0;
                CFxAction action = m_ActiveContextMenu.GetItem(contextItemID);
                // Iterates indices from 0 until GetItem returns null. Hidden actions are skipped
                // but still advance the index. For example, with actions 0 and 2 visible and 1
                // hidden, the popup holds IDs 0 and 2, and 2 still maps to the third action.
                while (action != null) {
                    if (action.isVisable()) {
                        MenuItem newMenuItem = poupMenu.add(0, contextItemID, 0, action.GetText());
                        Drawable icon = action.GetIcon();
                        if (icon != null) {
                            newMenuItem.setIcon(icon);
                        }

                        newMenuItem.setEnabled(action.IsEnabled());
                        newMenuItem.setCheckable(action.IsCheckable());
                        newMenuItem.setChecked(action.IsChecked());

                        // Each action gets its MenuItem so it can update that item's state itself.
                        action.SetMenuItem(newMenuItem);
                    }
                    action = m_ActiveContextMenu.GetItem(++contextItemID);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem aMenuItem) {
                        // Checkable items toggle their own check mark before the action is
                        // triggered.
                        if (aMenuItem.isCheckable()) {
                            boolean checked = aMenuItem.isChecked();
                            aMenuItem.setChecked(!checked);
                            aMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                            // To prevent collapsing
                            aMenuItem.setActionView(new View(CFxDocumentActivity.this));
                            aMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                                @Override
                                public boolean onMenuItemActionExpand(MenuItem item) {
                                    return false;
                                }

                                @Override
                                public boolean onMenuItemActionCollapse(MenuItem item) {
                                    return false;
                                }
                            });
                        }

                        m_ActiveContextMenu.OnActivityTriggered(aMenuItem.getItemId());

                        // Returns false after handing the click to the CFxMenu.
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * The CFxMenu whose popup is shown. It is set on the UI thread when the popup is built and
     * read by the popup's click listener.
     */
    private CFxMenu m_ActiveContextMenu = null;

    private void InitUI(Bundle savedInstanceState) {
        // Style 1 with no way to cancel, by back key or outside touch, makes progress dialogs run
        // to completion.
        m_Progressor.setProgressStyle(1); // horizontal style
        m_Progressor.setCancelable(false);
        m_Progressor.setCanceledOnTouchOutside(false);

        ActionBar bar = getSupportActionBar();

        // The home button shows a cancel icon. Pressing it is handled in onOptionsItemSelected as
        // back plus return home.
        bar.setDisplayHomeAsUpEnabled(true);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_cancel);

        getSupportActionBar().setHomeAsUpIndicator(drawable);

        Resources res = getResources();

        bar.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.topbar)));

        adaptActionBar();

        CFxApplication.GetApplication().GetUI().CheckForInvisibleRibbonEntries();

        m_Ribbon.InitRibbon(this,
                (RelativeLayout) findViewById(R.id.menuPadView));

        // A saved "ribbon_context" restores the ribbon as it was. Otherwise the tool set follows
        // the selection: 1 when something is selected, 0 when not.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("ribbon_context"))
            m_Ribbon.RestoreState(savedInstanceState);
        else {
            int toolSetContext = (m_bHasSelection ? 1 : 0);
            m_Ribbon.SetActiveToolSet(toolSetContext);
        }

        CFxApplication.GetApplication().GetCommandBar().Init((this));
    }

    @Override
    public void onClick(View v) {
        // Only CFxButtonTool views carry a command, so clicks from other views are ignored.
        if (!(v instanceof CFxButtonTool)) return;

        CFxButtonTool B = (CFxButtonTool) v;

        ExecuteCommand(B.getCommand());
    }

    public void ExecuteCommand(String cmd) {
        // Empty strings are ignored. Everything else is logged to analytics, checked for
        // availability and, if available, posted whole to the message queue.
        if (cmd.isEmpty())
            return;

        String firstSubCommand = null;
        // Only the first line of a multi-line command is logged. A string made only of newlines
        // splits into an empty array, so nothing is logged for it.
        if (cmd.contains("\n")) {
            String[] commandSequence = cmd.split("\n");
            if (commandSequence.length > 0)
                firstSubCommand = commandSequence[0];
        } else {
            firstSubCommand = cmd;
        }

        if (firstSubCommand != null) {
            // Removes every "^C", apostrophe and underscore, then keeps the first space-separated
            // word. For example, "^C^C_LINE 0,0" is logged as "LINE" and "'_ZOOM" as "ZOOM".
            String parsed = firstSubCommand.replace("^C", "").replace("'","").replace("_","");

            String words[] = parsed.split(" ");
            if ( words != null && words.length > 0 )
                parsed = words[0];

            CFxApplication.GetApplication().GetAnalytics().logCustom("Commands", "Name", parsed);
        }

        CFxToolSet.UnavailabilityReason commandAvilabilityStatus = CFxToolSet.CommandAvailability(cmd);

        // An unavailable command is dropped without being posted. The single shared toast appears
        // only for NOT_ALLOWED_WL and only when it is not already showing.
        if (commandAvilabilityStatus != CFxToolSet.UnavailabilityReason.AVAILABLE) {
            // Maybe this toast isn't shown, because execution is too fast:
            if (m_Toast == null) {
                m_Toast = Toast.makeText(CFxApplication.GetApplication(), R.string.feature_not_availabe,
                        Toast.LENGTH_LONG);
            }

            if ((m_Toast.getView() == null || !m_Toast.getView().isShown()) && commandAvilabilityStatus == CFxToolSet.UnavailabilityReason.NOT_ALLOWED_WL) {
                m_Toast.show();
            }

            return;
        }

        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        // The full string is posted, including all newline-separated sub-commands.
        queue.PostMessage(queue.new CFxRunCommand(cmd));
    }

    public CFxProgressor GetProgressor() {
        return m_Progressor;
    }

    protected void CloseDocument() {
        // Closing goes through the same command path as any other action.
        String cmd = "^C^C_CLOSE\n";
        ExecuteCommand(cmd);
    }

    public void UpdateActionBar(int state) {

    }

    /**
     * Returns the options Menu, which is null before onCreateOptionsMenu and when a custom action
     * bar view is used.
     */
    public Menu GetActionBar() {
        return m_Menu;
    }

    /**
     * The class name always reaches the ribbon, but the rest runs only when the selection state
     * actually changes. Gaining a selection shows tool set 1 and un-hides a ribbon that was in
     * View. Losing it resets the select mode and grip count and hides the ribbon again only if the
     * selection had shown it.
     */
    public void SetDeselectVisibile(boolean bHasSelection, String className) {
        m_Ribbon.SetObjectContextClassName(className);
        if (m_bHasSelection == bHasSelection) {
            return;
        }
        m_bHasSelection = bHasSelection;
        if (bHasSelection) {
            m_Ribbon.SetActiveToolSet(1);
            if (m_ribbonState == RibbonState.View) {
                m_ribbonState = m_oldState;
                m_ribbonSelShowed = true;
                setMenuTabNoToast();
                m_Ribbon.setVisibe(true);
            }
        } else {
            m_Ribbon.SetActiveToolSet(0);
            m_SelectMode = eAddMode;
            m_iHotGripCount = 0;
            // The ribbon is hidden again only when the state was not changed by hand during the
            // selection. For example, View, then select (state becomes Full), then deselect
            // returns to View. But toggling to View during the selection sets m_oldState to Full,
            // so the state no longer matches and nothing changes.
            if (m_ribbonState == m_oldState) {
                if (m_ribbonSelShowed) {
                    m_ribbonState = RibbonState.View;
                    setMenuTabNoToast();
                    m_Ribbon.setVisibe(false);
                }
            }
            m_ribbonSelShowed = false;
        }
    }

    private int m_SelectMode = eAddMode;

    /***
     * Callback for intent results
     */
    protected interface ResultListener
    {
        /**
         * Receives the result of an activity started through doActForResult.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Only one pending listener is kept. A second doActForResult before the first result arrives
     * replaces it.
     */
    private ResultListener resultListener;

    public void doActForResult(Intent intent, int requestCode, ResultListener listener)
    {
        this.resultListener = listener;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // While a listener is pending it receives the result whatever the request code, and it is
        // cleared after one use. The switch below then handles nothing.
        if (null != resultListener)
        {
            resultListener.onActivityResult(requestCode,resultCode,intent);
            resultListener = null;
            return;
        }
        switch (requestCode) {
            case RESUME_COMMAND_PROCESSING:
                // Restarts command processing that waited for the started activity.
                CFxImageChooser.resumeCommandProcessing();
                break;

            case SHARE_FILE_ACTIVITY_REQUEST_CODE:
                CFxMessageLoop loop = CFxApplication.GetApplication().GetMessageLoop();
                // When the share activity returns, the current message loop is exited if one
                // exists.
                if (loop != null )
                    loop.Exit();
                break;

            case CFxImageChooser.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: // camera
                if (resultCode == RESULT_OK) {
                    Log.d("Camera", "Image saved\n");
                    // A successful capture continues with the file name the chooser already holds.
                    // Cancel sets "" and any other result sets null, so the chooser can tell the
                    // two apart.
                    m_ImageChooser.SelectImageSize(m_ImageChooser.getFileName());
                } else if (resultCode == RESULT_CANCELED) {
                    m_ImageChooser.setFileName(""); // indicate canceled operation
                } else {
                    m_ImageChooser.setFileName(null); // indicate failed operation
                }
                break;

            case CFxImageChooser.SELECT_IMAGE_ACTIVITY_REQUEST_CODE: // gallery
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = intent.getData();
                    // Resolves the picked image to a file path through the media DATA column. The
                    // path stays null when the cursor is null or empty or lacks that column, and
                    // that null is passed on unchanged.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImageUri,
                            filePathColumn, null, null, null);
                    String picturePath = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0)
                            picturePath = cursor.getString(columnIndex);
                    }
                    if (cursor != null)
                        cursor.close();

                    m_ImageChooser.SelectImageSize(picturePath);
                } else if (resultCode == RESULT_CANCELED) {
                    m_ImageChooser.setFileName(""); // indicate canceled operation
                } else {
                    m_ImageChooser.setFileName(null); // indicate failed operation
                }
                break;

            case 13401: // bar scanner
                if (resultCode == RESULT_OK) {
                    // Only a successful scan replaces the stored result. The message loop is
                    // resumed in every case, so the waiting command continues even after a cancel.
                    m_scannerResult = intent.getStringExtra("result");
                }
                CFxApplication.GetApplication().GetMessageLoop().Resume();
                break;

            case 100002: // billing activity finished
                // A successful billing flow starts an asynchronous license recheck. If one is
                // already running, the exception is only logged.
                if (RESULT_OK == resultCode)
                    try {
                        LicensingAndroidUtils.getInstance().GetBilling().ReCheckAsync();
                    } catch (IabHelper.IabAsyncInProgressException ex) {
                        Logger.getLogger(CFxDocumentActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                break;
            default:
                break;
        }
    }

    public boolean IsSelectionEmpty() {
        return !m_bHasSelection;
    }

    public void OnActionBarActivated(String sUID) {
        // Dispatches action-bar UIDs, compared case-insensitively, that the activity handles
        // itself instead of posting a command.
        if (sUID.compareToIgnoreCase("DM_RUN") == 0) {
            GetRibbonBar().GetTools().GetRunCommandTool().performClick();
            return;
        }

        if (sUID.compareToIgnoreCase("DM_RIBBON") == 0) {
            // With a selection, the toggle switches between View and the remembered state, saving
            // the current state first so a later toggle can come back to it.
            if (m_bHasSelection) {
                if (m_ribbonState == RibbonState.View) {
                    m_ribbonState = m_oldState;
                } else {
                    m_oldState = m_ribbonState;
                    m_ribbonState = RibbonState.View;
                }
            } else {
                // Without a selection the states cycle by ordinal. With the two enum values this
                // gives View (0), then Full (1), then View (0) again. Entering Full resets the
                // ribbon to tool set 0, and m_oldState is left unchanged.
                int nextState = (m_ribbonState.ordinal() + 1) % RibbonState.values().length;
                m_ribbonState = RibbonState.values()[nextState];
                if (m_ribbonState == RibbonState.Full) {
                    m_Ribbon.SetActiveToolSet(0);
                }
            }
            if (m_RibbonToggleMenuItem != null) {
                setMenuTab(m_RibbonToggleMenuItem, true);
            }
            m_Ribbon.setVisibe(m_ribbonState != RibbonState.View);
        } else if (sUID.compareToIgnoreCase("DM_SENDTO") == 0) {
            CFxApplication.GetApplication().ShareFile(m_sFileName, false, R.string.send_to_title,
                    Intent.ACTION_SEND);
        } else if (sUID.compareToIgnoreCase("DM_FEEDBACK") == 0) {
            String MailToSupport = getResources().getString(R.string.feature_feedback_mail);
            // A configured support mail address takes priority. Otherwise the Intercom messenger
            // is used if that feature is on, or else the feedback URL opens in a web view.
            if (!MailToSupport.isEmpty()) {
                CFxFileBrowser.sendMailToSupport(this);
            } else {
                String feedbackURL = getResources().getString(R.string.feature_feedback_url);
                if (getResources().getInteger(R.integer.feature_intercom) == 1) {
                    // When the user has turned off data collection, an information dialog appears
                    // instead of the messenger.
                    if (!CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CFxDocumentActivity.this);
                        builder.setTitle(R.string.title_information);
                        builder.setMessage(Html.fromHtml(getResources().getString(R.string.feature_disabled)));
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setOnCancelListener(null);

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Intercom.client().displayMessenger();
                    }
                } else { // show the entry page:
                    Intent intent = new Intent(this, CFxWebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("url", feedbackURL);
                    intent.putExtra("title", getResources().getString(R.string.feedback));
                    startActivity(intent);
                }
            }
        } else if (sUID.compareToIgnoreCase ("DM_ABOUT") == 0) {
            CFxDlgAbout dlgAbout = new CFxDlgAbout();
            dlgAbout.show(getFragmentManager(), "Dialog");
        }
    }

    /**
     * Updates the ribbon toggle item without a toast. It does nothing until that item exists.
     */
    private void setMenuTabNoToast() {
        if (m_RibbonToggleMenuItem != null) {
            setMenuTab(m_RibbonToggleMenuItem, false);
        }
    }

    private void setMenuTab() {
        if (m_Menu != null) {
            setMenuTab(m_RibbonToggleMenuItem, true);
        }
    }

    /**
     * Starts from the View title, icon and toast and replaces them only for Full. In Full the
     * toast depends on premium status, which is true when the license is not expired or billing
     * reports premium.
     */
    private void setMenuTab(MenuItem mItem, boolean showToast) {
        int iconId = R.drawable.document_view_view;
        int textId = R.string.tabsView;
        int toastId = R.string.modeView;
        switch (m_ribbonState) {
            case Full:
                textId = R.string.tabsSimple;
                iconId = R.drawable.document_view_full;
                boolean isPremium = (!LicensingAndroidUtils.getInstance().isExpired() 
                		|| (LicensingAndroidUtils.getInstance().GetBilling() != null 
                		&& LicensingAndroidUtils.getInstance().GetBilling().IsPremium()));
                if (!isPremium) {
                    toastId = R.string.noFullMode;
                } else {
                    toastId = R.string.modeFull;
                }
                break;
            default:
                break;
        }
        mItem.setTitle(textId);
        mItem.setIcon(iconId);
        if (showToast) {
            Toast.makeText(CFxApplication.GetApplication(), toastId, Toast.LENGTH_LONG).show();
        }
    }

    //Changing the color feature: set the button in property design state
    public void updateBtnPropertyWindow(boolean bExpand) {
        // Only the active layout affects the icon, and its tab order picks the icon set: 0 uses
        // the plain expand and collapse icons, anything else the black ones. If no layout name
        // matches the active one, the icon is left as it is.
        int layoutCount = CFxLayoutManagerJni.getCount();
        String activeLayout = CFxLayoutManagerJni.getActive();
        for (int i = 0; i < layoutCount; i++) {
            String layoutName = CFxLayoutManagerJni.getName(i);
            int tabVal = CFxLayoutManagerJni.getTabOrder(layoutName);

            ImageView expandBtn = (ImageView) findViewById(R.id.iv_propertieswindow);
            if (layoutName.contentEquals(activeLayout) == true) {

                if (tabVal == 0) {
                    if (bExpand) {
                        expandBtn.setImageResource(R.drawable.ic_action_expand);
                    } else {
                        expandBtn.setImageResource(R.drawable.ic_action_collapse);
                    }
                } else {
                    if (bExpand) {
                        expandBtn.setImageResource(R.drawable.ic_action_expand_black);
                    } else {
                        expandBtn.setImageResource(R.drawable.ic_action_collapse_black);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        CFxDocumentMenu.UpdateShowAsAction(m_ItemDefinition2MenuItemList);

        adaptActionBar();

        this.invalidateOptionsMenu();
    }

    public void adaptActionBar()
    {
        Configuration config = getResources().getConfiguration();
        ActionBar actionBar = this.getSupportActionBar();
        // A width of 480 dp or less hides the title. For example, 480 hides it and 481 shows it.
        if (config.screenWidthDp <= 480 ) // hide title for small screens
            actionBar.setDisplayShowTitleEnabled(false);
        else
            actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * The dialog cannot be cancelled by the user. A new call replaces the stored reference, so
     * only the latest dialog can be dismissed through dismissLoadingDialog.
     */
    public void showLoadingDialog(String title, String message,
                                  CFxLoadingDialog.OnCancelListener listener) {
        mLoadingDialog = CFxLoadingDialog.newInstance(title, message, listener);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show(getFragmentManager(), "loadingExtRefs");
    }

    public void dismissLoadingDialog() {
        // Dismisses at most once. A second call finds null and only logs an error.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        } else {
            Log.e(LOG_TAG, "cannot dismiss loading dialog");
        }
    }

    /**
     * Reset to false before each write-storage request and set from the grant result in
     * onRequestPermissionsResult.
     */
    private boolean m_bWriteStoragePermissionAccepted;
    /**
     * Permission request codes. They also index the listeners array, so each must be below
     * NUMBER_OF_PERMISSIONS.
     */
    public static final int PERMISSION_REQUEST_CAMERA_FOR_IMAGE_CHOOSER = 1;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int GET_DISTANCE = 2;
    public static final int PERMISSION_REQUEST_CAMERA_FOR_BAR_SCANNER = 2;
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 3;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4;
    public static final int NUMBER_OF_PERMISSIONS = 5;

    /**
     * Activity request codes. They are matched in onActivityResult, which is separate from the
     * permission codes with the same numbers.
     */
    public static final int RESUME_COMMAND_PROCESSING  = 3;
    public static final int SHARE_FILE_ACTIVITY_REQUEST_CODE = 4;

    /**
     * Returns 0 when the permission is already granted or the platform is older than M. Otherwise
     * it requests the permission, suspends the message loop if one exists, runs the application's
     * directory setup, and returns -1 unless the accepted flag became true by then.
     */
    public int CheckWriteExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWritePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                CFxMessageLoop loop = CFxApplication.GetApplication().GetMessageLoop();
                m_bWriteStoragePermissionAccepted = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                if (loop != null )
                    loop.Suspend();
                CFxApplication.GetApplication().InitAresDirectory_on_permission_request();
                return !m_bWriteStoragePermissionAccepted ? -1 : 0;
            }
        }
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array, as for an interrupted request, counts as denied.
        boolean permissionWasGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        CFxMessageLoop loop = CFxApplication.GetApplication().GetMessageLoop();
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_FOR_IMAGE_CHOOSER:
                CFxImageChooser imageChooser = CFxApplication.GetApplication().GetActiveDocument().getImageChooser();
                if (permissionWasGranted) {
                    // Grant or denial sets the chooser's next task before command processing is
                    // resumed.
                    imageChooser.setTask(1); // take picture
                } else {
                    imageChooser.setTask(3); // cancel
                }
                CFxImageChooser.resumeCommandProcessing();
                break;
            case PERMISSION_REQUEST_CAMERA_FOR_BAR_SCANNER:
            // These codes need no work here beyond the registered listener below.
            case PERMISSION_REQUEST_RECORD_AUDIO:
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                m_bWriteStoragePermissionAccepted = permissionWasGranted;
                // Resumes the message loop that CheckWriteExternalStoragePermission suspended.
                if ( loop != null )
                    loop.Resume();
                break;
            default:
                // Unknown codes return before the listener lookup, so the listeners array is never
                // indexed out of range.
                return;
        }
        // Each listener is called at most once and then removed.
        if (listeners[requestCode] != null) {
            listeners[requestCode].onPermissionResult(permissionWasGranted);
            listeners[requestCode] = null;
        }
    }

    /**
     * The view must be a CFxLayoutItem. It is pinned to the top of the main layout, starts hidden,
     * and consumes every touch it receives.
     */
    public void InstallTopInputBar(View topBar) {
        m_TopBar = (CFxLayoutItem) topBar;
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(topBar, rlp);
        topBar.setVisibility(View.GONE);
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // deactivate all touch handling here
            }
        });
    }

    /**
     * Same as the top bar but pinned to the bottom, and touches are not consumed.
     */
    public void InstallBottomInputBar(View topBar) {
        m_BottomBar = (CFxLayoutItem) topBar;
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(topBar, rlp);
        topBar.setVisibility(View.GONE);
    }

    /**
     * Sets title, icon and enabled state for each built item. Items without a "$M=" icon and
     * without a disable expression get their static label and icon and are enabled. The ribbon
     * toggle is always enabled and titled from the ribbon state.
     */
    public void RefreshActionBar() {
        CFxApplication application = CFxApplication.GetApplication();

        if (m_ItemDefinition2MenuItemList == null) return;

        for (Pair<CFxMenuItemInfo, MenuItem> pair : m_ItemDefinition2MenuItemList) {
            CFxMenuItemInfo menuItemDefinition = pair.first;
            MenuItem menuItem = pair.second;

            if (menuItemDefinition.m_UID != null) {
                if (menuItemDefinition.m_UID.compareToIgnoreCase("DM_RIBBON") == 0) {
                    menuItem.setEnabled(true);
                    setMenuTabNoToast();
                    continue;
                }
            }

            boolean setIconViaDIESEL = menuItemDefinition.m_IconName.startsWith("$M=");
            boolean menuItemHasDisableDIESEL = menuItemDefinition.m_DisableDIESELExpr != null && menuItemDefinition.m_DisableDIESELExpr.length() != 0;

            if ( setIconViaDIESEL == false && menuItemHasDisableDIESEL == false ) {
                menuItem.setTitle(menuItemDefinition.m_Label);
                menuItem.setIcon(menuItemDefinition.m_IconId);
                menuItem.setEnabled(true);
                continue;
            }

            // A "$M=" icon name is evaluated with ParseDIESEL and the "$M=" prefix removed,
            // leaving a drawable name. m_IconName must be non-null for the startsWith check above.
            String enableTerm = setIconViaDIESEL ? CFxJNIEntryPoint.ParseDIESEL(menuItemDefinition.m_IconName).replace("$M=", "") : menuItemDefinition.m_IconName;

            String disableTerm = "";
            if (menuItemHasDisableDIESEL) {
                disableTerm = CFxJNIEntryPoint.ParseDIESEL(menuItemDefinition.m_DisableDIESELExpr).replace("$M=", "");
            }

            // The evaluated name must match a drawable in the resource package. getIdentifier
            // returns 0 otherwise, and getDrawable then throws.
            int iconID = (setIconViaDIESEL) ? application.getResources().getIdentifier(enableTerm, "drawable", application.GetResourcePackageName()) : menuItemDefinition.m_IconId;
            // An item is disabled only when its disable expression evaluates to "~". For example,
            // "~" greys and disables the icon, while "" or any other text leaves it enabled.
            boolean enable = !menuItemHasDisableDIESEL || disableTerm.compareToIgnoreCase("~") != 0;

            menuItem.setTitle(menuItemDefinition.m_Label);

            Drawable iconResource = getResources().getDrawable(iconID);

            // grey out drawable resource is disabled to conform to Android guidelines
            if (!enable)
                iconResource.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

            menuItem.setIcon(iconResource);
            menuItem.setEnabled(enable);
        }
    }

    // Call this functions at regular intervals to update the UI
    public void ValidateCommonUIChanges() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_TopBar != null && m_TopBar.IsVisible()) {
                    m_TopBar.Validate();
                }
                if (m_BottomBar != null && m_BottomBar.IsVisible()) {
                    m_BottomBar.Validate();
                }
                if ( CFxJNIEntryPoint.widget != null ) {
                    CFxLayoutItem widget = (CFxLayoutItem) CFxJNIEntryPoint.widget;
                    if ( widget.IsVisible() ) {
                        widget.Validate();
                    }
                }
                if (CFxJavaDialog.GetActiveDialog() != null) {
                    CFxJavaDialog.GetActiveDialog().ValidateCommonUIChanges();
                }
                for (Integer dockWidgetId : m_visibleDockwidgets) {
                    if ( CFxDockWidgetFrame.GetDockWidgetPlaceHolder(dockWidgetId) != null ) {
                        CFxDockWidgetFrame.GetDockWidgetPlaceHolder(dockWidgetId).ValidateCommonUIChanges();
                    }
                }
            }
        });
    }

    /**
     * Created on first use by getImageChooser.
     */
    private CFxImageChooser m_ImageChooser;

    CFxImageChooser getImageChooser() {
        if (m_ImageChooser == null) {
            m_ImageChooser = new CFxImageChooser();
            // The cloud flag is copied only when the chooser is created, so a later change to
            // m_isCloudFile does not reach an existing chooser.
            m_ImageChooser.setCloudFile(m_isCloudFile);
        }
        return m_ImageChooser;
    }

    void clearScannerResult() {
        // Clears to the empty string, not null, so GetScannerResult returns "" until a new scan
        // succeeds.
        m_scannerResult= "";
    }

    String GetScannerResult(){
        return m_scannerResult;
    }

    /***
     * record current showed toasts
     */
    private List<CFxToast> m_Toasts;

    /**
     * Runs on the UI thread. Toasts older than their lifetime are removed from the list first,
     * then the new toast is added and shown. The text is parsed as HTML.
     */
    public void ShowToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_Toasts == null) {
                    m_Toasts = new ArrayList<>();
                }
                Iterator<CFxToast> iterator = m_Toasts.iterator();
                while (iterator.hasNext()) {
                    CFxToast toast = iterator.next();
                    if (!toast.isAlive())
                        iterator.remove();
                }
                m_Toasts.add(new CFxToast(CFxDocumentActivity.super.getBaseContext(), text, Toast.LENGTH_SHORT));
                m_Toasts.get(m_Toasts.size() - 1).show();
            }
        });
    }

    /***
     * cancel all current showed toasts
     */
    private void CancelAllToasts() {
        if (m_Toasts != null) {
            for (CFxToast toast : m_Toasts) {
                toast.cancel();
            }
            m_Toasts.clear();
            m_Toasts = null;
        }
    }

    /**
     * Pairs a Toast with its creation time, so ShowToast can prune old entries and CancelAllToasts
     * can cancel the rest.
     */
    public class CFxToast {

        // a toast counts as alive for this many milliseconds after creation
        private long creationTime;
        private long offset = 4000;
        private Toast toast;

        CFxToast(Context context, String text, int duration) {
            toast = Toast.makeText(context, Html.fromHtml(text), duration);
            creationTime = System.currentTimeMillis();
        }

        boolean isAlive() {
            // The end of the lifetime is exclusive. For example, a toast created at 10000 ms is
            // alive at 13999 ms but not at 14000 ms.
            return System.currentTimeMillis() < (creationTime + offset);
        }

        void cancel() {
            if (toast != null)
                toast.cancel();
        }

        void show() {
            if (toast != null)
                toast.show();
        }
    }

    /**
     * Ordinals are saved in the bundle and cycled by the ribbon toggle, so reordering the
     * constants changes both. View (0) hides the ribbon and Full (1) shows it.
     */
    public enum RibbonState {
        View,
        Full
    }
}

/*
 * Acts as the process-wide application object: at startup it picks licensing and analytics
 * settings, then later lays out the app's storage folders from bundled assets and loads the native
 * and Qt libraries on the message queue before reading the UI description. Other classes reach it
 * through the static GetApplication accessor, which is set in onCreate and is null before that.
 * Document opening goes through the OpenDocument overloads, which build a text command for the
 * document activity and launch it; OnDocumentOpened and OnDocumentClosed then reset the shared
 * opening and opened flags. InitApplication must have run before the command list, preferences or
 * UI loader are read. It also forwards activity calls to a Qt activity delegate matched by
 * reflection, and keeps plugin names and their enabled state in shared preferences.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvaria.licensing.android.ApiService;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.host.HostIdEvent;
import com.pelvaria.licensing.utils.HostUtils;
import com.pelvaria.swig.CFxPreferences;
import com.pelvaria.ui.CFxDockWidgetArea;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.qtproject.qt5.android.QtActivityDelegate;

/**
 * Subclassing the multidex application base installs multidex support before onCreate runs.
 */
public class CFxApplication extends MultiDexApplication
{
    /**
     * Created in OnInitializeLicensing and registered on the shared bus there; hostUtils
     * dereferences it, so it must not be called before onCreate.
     */
    private ApiService mApiService;

    private static final String LOG_TAG = "CFxApplication";

    /**
     * Maps a method name to every Qt delegate method of that name that CFxDocumentActivity also
     * declares with the same parameter types; it holds a list because overloads share one name.
     * setQtActivityDelegate fills it and invokeDelegate reads it.
     */
    public static HashMap<String , ArrayList<Method>> m_delegateMethods = new HashMap<String , ArrayList<Method>>();
    public static Object m_delegateObject;

    /**
     * setQtActivityDelegate assigns these by matching each field name to a delegate method name,
     * so renaming a field breaks the match; a field stays null when no such method was found.
     */
    public static Method dispatchKeyEvent = null;
    public static Method dispatchPopulateAccessibilityEvent = null;
    public static Method dispatchTouchEvent = null;
    public static Method dispatchTrackballEvent = null;
    public static Method onKeyDown = null;
    public static Method onKeyMultiple = null;
    public static Method onKeyUp = null;
    public static Method onTouchEvent = null;
    public static Method onTrackballEvent = null;
    public static Method onActivityResult = null;
    public static Method onCreate = null;
    public static Method onKeyLongPress = null;
    public static Method dispatchKeyShortcutEvent = null;
    public static Method onKeyShortcut = null;
    public static Method dispatchGenericMotionEvent = null;
    public static Method onGenericMotionEvent = null;

    /**
     * Read from an integer resource in onCreate; in this class only VERSION_DEVELOPER changes
     * behaviour, by letting InitApplication load the UI file from the support folder.
     */
    public static final int VERSION_RADON = 0;
    public static final int VERSION_DEVELOPER = 1;
    public static final int VERSION_ENDUSER = 2;
    public int m_iVersionType;

    /**
     * Product code read from an integer resource in onCreate; any value not listed here selects
     * the other licensing class in the onCreate switch.
     */
    public static final int PRODUCT_RADON = 0;
    public static final int PRODUCT_ARES_DEVELOPER = 1;
    public static final int PRODUCT_ARES_ENDUSER = 2;
    public static final int PRODUCT_DST = 3;
    public static final int PRODUCT_JDRAF = 4;
    public static final int PRODUCT_COREL = 5;
    public int m_iProduct;

    /**
     * Both menu fields are replaced on every CreateUI call, that is, on every document open.
     */
    private ArrayList<CFxMenuItemInfo> m_Items;

    private ArrayAdapter<CFxMenuItemInfo> m_Adapter;
    public FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Set by the library-loading runnable in InitApplication; makes later InitApplication calls
     * return at once.
     */
    private boolean m_bInitialized;
    private CFxUILoader m_UILoader;
    private CFxUserIO m_UserIO;
    private CFxCommandBar m_CommandBar;
    private CFxMessageLoop m_ApplicationLoop;
    private CFxFileBrowser m_FileBrowser;

    private String m_sDrawingPath;
    private String m_sSupportPath;
    private String m_sPluginPath;
    private String m_sSamplesPath;
    private String m_sProfilesPath;
    private String m_sFontPath;

    private String[] m_CommandList;
    private CFxLicenseInfo m_LicenseInfo;

    /**
     * Makes ExecuteStartup act only once per process; onCreate resets it.
     */
    private boolean m_bStartupChecked;

    /**
     * Package that owns the R.id.package_name_retrieval resource,
     * and the package name of the application itself.
     * */
    String m_ResourcePackageName;
    String m_PackageName;

    /**
     * Starts true and is only ever cleared, by setFxConnectionMissed.
     */
    boolean m_bFxConnectionLoaded = true;

    /**
     * Singleton instance assigned in onCreate and returned by GetApplication.
     */
    private static CFxApplication s_Application;

    private CFxAnalytics m_Analytics;
    public CFxPreferences m_Preferences;

    /**
     * Shared event bus; OnInitializeLicensing registers both this object and the API service on
     * it.
     */
    private Bus mBus = BusProvider.getInstance();

    /**
     * OpenDocument suspends on this while no file browser exists, and SetBrowser resumes it.
     */
    private WaitObject m_WaitForFileBrowser = new WaitObject();

    /**
     * Plugin names without the lib prefix and .so suffix, mirrored into the "plugins" string set
     * of the .MAIN preferences; a concurrent sorted set, so duplicates collapse and iteration is
     * ordered.
     */
    private Set<String> m_Plugins;

    /**
     * First-in, first-out queue written by PostCommand and drained by GetPostedExpression.
     */
    private Queue<String> m_PostedExpressions;

    private Activity m_TopActivity;

    /**
     * Runs before onCreate, so the queue, loop stack and plugin set exist before any startup code
     * posts to them; the field initializer of m_bDocumentOpened has already run, so set can be
     * called here.
     */
    public CFxApplication ()
    {
        m_bDocumentOpened.set(false);
        m_ActiveDocument = null;
        m_MessageQueue = new CFxMessageQueue();
        m_Loops = new Stack<CFxMessageLoop>();
        m_Plugins = new ConcurrentSkipListSet<String>();

        m_PostedExpressions = new LinkedList<String>();
        m_TopActivity = null;
    }

    /**
     * Forwards to the open document activity; does nothing when none is registered.
     */
    public void ValidateCommonUIChanges()
    {
        if (GetActiveDocument() != null)
        {
            GetActiveDocument().ValidateCommonUIChanges();
        }
    }

    /**
     * Order matters: s_Application is assigned before the later GetApplication calls in this
     * method, and licensing is set up before the license info and analytics objects are built.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        m_bStartupChecked = false;

        m_iVersionType = getResources().getInteger(R.integer.id_version_type);
        m_iProduct = getResources().getInteger(R.integer.id_product);

        m_bInitialized = false;

        s_Application = this;

        m_sFontPath = "";

        OnInitializeLicensing();

        int nFlags = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;

        // Each named product code gets the no-licensing object; only a code outside the listed
        // constants builds the other license info class with this context.
        switch (m_iProduct)
        {
            case PRODUCT_RADON:
            {
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            }
            case PRODUCT_ARES_DEVELOPER:
            {
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            }
            case PRODUCT_ARES_ENDUSER:
            {
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            }
            case PRODUCT_COREL:
            {
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            }
            case PRODUCT_DST:
            {
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            }
            case PRODUCT_JDRAF:
            {
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            }
            default:
            {
                m_LicenseInfo = new CFxLicenseInfo_Pelvaria(this);
                break;
            }
        }

        // Find the package owning the R.id.package_name_retrieval resource
        Resources r = getResources();
        // The package that owns the resources can differ from the application's package name, so
        // both are stored; GetResourcePackageName and GetPackageName return them separately.
        m_ResourcePackageName = r.getResourcePackageName(R.id.package_name_retrieval);
        m_PackageName = getApplicationContext().getPackageName();

        m_Analytics = new CFxAnalytics(this);

        m_UserIO = new CFxUserIO();
        m_CommandBar = new CFxCommandBar();
        // The application-wide message loop is created with true and started at once, before any
        // document is open.
        this.m_ApplicationLoop = new CFxMessageLoop(true);
        m_ApplicationLoop.Start();

        // Reads the user's CollectData choice from the .LICENSE preferences; it defaults to true,
        // so collection is on until the user turns it off.
        boolean bCollectData = GetApplication().getSharedPreferences(GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE).getBoolean("CollectData", true);

        // Crash reporting starts only when the feature resource equals 1 and collection is
        // allowed; the analytics object is told the outcome in both branches.
        if (r.getInteger(R.integer.feature_fabric) == 1 && bCollectData)
        {
            Fabric.with(this, new Crashlytics());
            GetApplication().GetAnalytics().EnableFabric (true);
        }
        else
        {
            GetApplication().GetAnalytics().EnableFabric (false);
        }

        if (r.getInteger(R.integer.feature_firebase) == 1 && bCollectData)
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            GetApplication().GetAnalytics().EnableFirebase (true);
        }
        else
        {
            // The Firebase instance is fetched in both branches, so mFirebaseAnalytics is never
            // null after onCreate; here collection is simply switched off.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            GetApplication().GetAnalytics().EnableFirebase (false);
        }
    }

    public CFxUserIO GetUserIO()   {   return m_UserIO;    }
    public CFxCommandBar GetCommandBar()   {   return m_CommandBar;    }

    /**
     * Shows the first-run activity once per process when the quicktour feature resource is 1 and
     * the preference asks for it, otherwise discards the first-run web view. It reads native
     * preferences, so InitApplication must have run, and in the quicktour case it launches from
     * m_FileBrowser, so SetBrowser must have been called.
     */
    public void ExecuteStartup()
    {
        if (!m_bStartupChecked)
        {
            if ((getResources().getInteger(R.integer.feature_quicktour) == 1 &&
                    GetApplication().GetPreferences().Touch().GetShowQuicktourOnStartup()))
            {
                Intent intent = new Intent(getApplicationContext(), CFxFirstRunActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                m_FileBrowser.startActivity(intent);
            }
            else
            {
                CFxFirstRunActivity.DiscardWebView();
            }

            m_bStartupChecked = true;
        }
    }

    /**
     * Builds the API service from the activation URL resource, then registers it and this object
     * before generating the host id, because an Otto bus delivers only to objects registered when
     * an event is posted.
     */
    public void OnInitializeLicensing()
    {
        mApiService = new ApiService(getResources().getString(R.string.activation_url), mBus);
        mBus.register(mApiService);
        mBus.register(this);
        mApiService.hostUtils().setContext(this);
        mApiService.hostUtils().generateHostId(this);
        LicensingAndroidUtils android = LicensingAndroidUtils.getInstance(this);
    }

    public HostUtils hostUtils() {
        return mApiService.hostUtils();
    }

    /**
     * Bus subscriber for host id events; the handler body does nothing with the event.
     */
    @Subscribe
    public void onHostIdEvent(HostIdEvent event)
    {
        // Host Id event is posted
    }

    public CFxAnalytics GetAnalytics()  {   return m_Analytics;    }

    /**
     * Returns at once after the first successful run. Otherwise it prepares folders, posts the
     * native loading to the message queue and blocks the calling thread until that runnable
     * finishes; if the calling thread were the one processing this queue, the wait would never
     * end.
     */
    public void InitApplication() throws InterruptedException
    {
        if (m_bInitialized)
        {
            return;
        }

        // Must come before the posted runnable, because InitJNI passes m_sSupportPath and
        // m_sProfilesPath to native code.
        InitAresDirectory();

        Object syncObject = new Object();
        m_MessageQueue.PostMessage(m_MessageQueue.new CFxRunnableEvent(new Runnable() {
            @Override
            public void run() {
                // Qt libraries load before the application libraries, and InitJNI runs before
                // plugins load; the command list is read last, after the enabled plugins are in.
                CFxJNIEntryPoint.LoadQtLibraries();
                CFxJNIEntryPoint.LoadLibraries();
                InitJNI();
                LoadTxPlugins();
                InitCommandList();
                m_bInitialized = true;

                // notifyAll is issued under the same lock the waiting thread holds, so the wakeup
                // cannot slip in between its flag check and its wait.
                synchronized (syncObject)
                {
                    syncObject.notifyAll();
                }
            }
        }));

        synchronized (syncObject)
        {
            // The loop rechecks the flag, which covers a spurious wakeup and the case where the
            // runnable finished before this thread reached wait.
            while (!m_bInitialized)
            {
                syncObject.wait();
            }
        }

        CFxGoogleDriveConnection.cleanupCacheCopies();

        // Built from GetLanguage, for example a German locale gives "ui/german/" and a simplified
        // Chinese one gives "ui/chinese/simplified/".
        final String sLanguagePath = "ui/" + GetLanguage() + "/";

        m_UILoader = new CFxUILoader();


        // Only developer builds may take application.xml from the support folder on storage, and
        // only if that file exists; all other cases load the relative path, with the second
        // argument false instead of true.
        if (new File(m_sSupportPath + "/" + sLanguagePath + "application.xml").exists() && m_iVersionType == VERSION_DEVELOPER)
        {
            m_UILoader.Load(m_sSupportPath + "/" + sLanguagePath + "application.xml", true);
        }
        else
        {
            m_UILoader.Load(sLanguagePath + "application.xml", false);
        }

        // Drafting parameters are applied once per install, guarded by a flag in the .MAIN
        // preferences.
        SharedPreferences settings = getSharedPreferences(GetPackageName() + ".MAIN", 0);
        boolean draft_params_adjusted = settings.getBoolean("draft_param_adjusted", false);

        if (!draft_params_adjusted)
        {
            // Converts density-independent sizes to pixels and truncates; at a density of 2.0, 20
            // dp gives 40 px and 15 dp gives 30 px.
            final int iApperture = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, GetApplication().getResources().getDisplayMetrics());
            final int iPickBox = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, GetApplication().getResources().getDisplayMetrics());
            final int iGripSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, GetApplication().getResources().getDisplayMetrics());
            final int iDynsanpSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    15, GetApplication().getResources().getDisplayMetrics());
            final int iLoupeSize = (int) getResources().getDimension(R.dimen.loupe_radius);

            // Posted to the same queue as the library loading, which has already finished because
            // the wait above returned.
            m_MessageQueue.PostMessage(m_MessageQueue.new CFxRunnableEvent(new Runnable() {
                @Override
                public void run() {
                    CFxJNIEntryPoint.ApplyDraftingParameters(iApperture, iPickBox, iGripSize, iDynsanpSize, iLoupeSize);
                }
            }));

            //commit setup for all activities:
            SharedPreferences.Editor editor = settings.edit();
            // The flag is committed synchronously right after posting, before the native call has
            // necessarily run, so a later start will not apply the parameters again.
            editor.putBoolean("draft_param_adjusted",true);
            editor.commit();
        }

        m_Analytics.OnApplicationStarted();

        // The collect-data preference comes from the native preferences created in InitJNI.
        boolean bCollectData = GetApplication().GetPreferences().Touch().GetCollectData();
        m_Analytics.setLocked(!bCollectData);
    }

    public static CFxApplication GetApplication()  {    return  s_Application;  }

    public boolean IsInitialized()  {   return m_bInitialized;   }

    public String GetDrawingPath()   {    return  m_sDrawingPath; }

    private CFxMessageQueue m_MessageQueue;
    private Stack<CFxMessageLoop> m_Loops;

    public CFxMessageQueue GetMessageQueue()   { return m_MessageQueue;    }

    /**
     * Returns the innermost loop, or null when none has been pushed; the stack is locked because
     * loops may be pushed and popped from different threads.
     */
    public CFxMessageLoop GetMessageLoop()
    {
        synchronized (m_Loops)
        {
            if (m_Loops.size() == 0)
            {
                return null;
            }
            return m_Loops.peek();
        }
    }

    public void PushMessageLoop (CFxMessageLoop Loop)
    {
        synchronized (m_Loops)
        {
            m_Loops.push(Loop);
        }
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so each pop must match an earlier
     * PushMessageLoop.
     */
    public void PopMessageLoop()
    {
        synchronized (m_Loops)
        {
            m_Loops.pop();
        }
    }

    /**
     * Storing the browser also releases an OpenDocument call that is waiting for one.
     */
    public void SetBrowser(CFxFileBrowser fileBrowser)
    {
        m_FileBrowser = fileBrowser;
        m_WaitForFileBrowser.resume();
    }

    public CFxFileBrowser GetBrowser()  {   return m_FileBrowser;   }

    /**
     * Cleared by OnDocumentClosed and by IsDocumentOpened when the activity was destroyed; set
     * only by OnDocumentOpened.
     */
    private AtomicBoolean m_bDocumentOpened = new AtomicBoolean();
    private CFxDocumentActivity  m_ActiveDocument;

    /**
     * Shows the "other document open" dialog on the UI thread of the given activity; when
     * closeParent is true, its button also finishes that activity.
     */
    public static void FailBecauseOtherDocumentIsOpen(final Activity parentActivity, final boolean closeParent)
    {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(parentActivity).setMessage(R.string.other_document_open).setNeutralButton(R.string.back,  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int idx)
                    {
                        if (closeParent)
                        {
                            parentActivity.finish();
                        }
                    }
                    }).show();
            }
        });
    }

    /**
     * Blocks a second open while one is in flight; set by two of the OpenDocument overloads and
     * cleared when the open is refused, opened or closed.
     */
    private boolean m_bDocumentOpening;

    /**
     * Returns silently while another open is in flight, and shows the refusal dialog when a
     * document is already open. An empty name starts a new drawing with "_SMARTNEW", while "a.dwg"
     * becomes the command "_OPEN a.dwg" followed by a newline.
     */
    public void OpenDocument(String sFileName)
    {
        if (m_bDocumentOpening)
        {
            return;
        }

        m_bDocumentOpening = true;

        if (IsDocumentOpened())
        {
            if (null != m_FileBrowser)
            {
                FailBecauseOtherDocumentIsOpen(m_FileBrowser, false);
            }
            m_bDocumentOpening = false;
            return;
        }

        CreateUI();

        Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
        final String sLocalCloudPath;
        final String sFile;

        // Waits for SetBrowser when no file browser exists yet, because the code below needs one.
        if (null == m_FileBrowser)
        {
            m_WaitForFileBrowser.suspend();
        }

        if   (sFileName.isEmpty())
        {
            sFile = "_SMARTNEW\n";
            // The cloud folder extra is added only when the browser's content provider reports a
            // non-empty local path.
            sLocalCloudPath = GetBrowser().GetContentAdapter().GetProvider().GetLocalPath();
            if (null != sLocalCloudPath && !sLocalCloudPath.isEmpty())
            {
                intent.putExtra("folder", sLocalCloudPath);
            }
        }
        else
        {
            sFile = "_OPEN " + sFileName + "\n";
        }

        intent.putExtra("command", sFile);
        intent.putExtra("file", sFileName);

        // Launched for a result so the file browser gets control back, under its rebuild-file-list
        // request code, when the document activity ends.
        m_FileBrowser.startActivityForResult(intent, CFxFileBrowser.REQUEST_REBUILD_FILELIST);
    }


    /**
     * Same as the four-argument overload with no path; its boolean result is dropped.
     */
    public void OpenDocument(String sDocumentID, String sDocumentName, String sTitle)
    {
        OpenDocument(sDocumentID, sDocumentName, sTitle, null);
    }

    /**
     * Returns false when an open is already in flight or a document is open. An empty document
     * name sends "_NEWCLOUD" with the quoted id; otherwise the command is one line per item:
     * "_OPENCLOUD" with the quoted id, the title, the path if not null, then the name, so id 42,
     * title T, no path and name n.dwg give four lines ending in n.dwg.
     */
    public boolean OpenDocument(String sDocumentID, String sDocumentName, String sTitle, String sPath)
    {
        if (m_bDocumentOpening)
        {
            return false;
        }
        m_bDocumentOpening = true;

        if (IsDocumentOpened())
        {
            if (null != m_FileBrowser)
            {
                FailBecauseOtherDocumentIsOpen(m_FileBrowser, false);
            }
            m_bDocumentOpening = false;
            return false;
        }

        CreateUI();

        Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
        final String sLocalCloudPath;
        String sFile;

        if   (sDocumentName.isEmpty())
        {
            sLocalCloudPath = GetBrowser().GetContentAdapter().GetProvider().GetLocalPath();
            if (null != sLocalCloudPath && !sLocalCloudPath.isEmpty())
            {
                intent.putExtra("folder", sLocalCloudPath);
            }
            sFile = "_NEWCLOUD \"" + sDocumentID + "\"\n";
        }
        else
        {
            sFile = "_OPENCLOUD \"" + sDocumentID + "\"\n" + sTitle + "\n";
            if (sPath != null) {
                sFile = sFile + sPath + "\n";
            }
            sFile = sFile + sDocumentName + "\n";
        }

        intent.putExtra("command", sFile);
        intent.putExtra("file", sDocumentName);

        m_FileBrowser.startActivityForResult(intent, CFxFileBrowser.REQUEST_REBUILD_FILELIST);

        return true;
    }

    /**
     * Opens a file handed over by another app's intent; unlike the other overloads it does not
     * check or set the in-flight flag and does not wait for a browser. It only needs the browser
     * when the name is empty, and when activity is null, CreateUI still runs but nothing is
     * started.
     */
    public void OpenDocument(String sFileName, Intent appIntent, Activity activity)
    {
        if (IsDocumentOpened())
        {
            return;
        }

        CreateUI();

        Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
        final String sLocalCloudPath;

        final String sFile;

        if   (sFileName.isEmpty())
        {
            sFile = "_SMARTNEW\n";
            sLocalCloudPath = GetBrowser().GetContentAdapter().GetProvider().GetLocalPath();
            if (null != sLocalCloudPath && !sLocalCloudPath.isEmpty())
            {
                intent.putExtra("folder", sLocalCloudPath);
            }
        }
        else
        {
            sFile = "_OPEN " + sFileName + "\n";
        }

        intent.putExtra("command", sFile);
        intent.putExtra("file", sFileName);

        intent.setAction(appIntent.getAction());
        intent.setData(appIntent.getData());
        // Only the lowest two bits of the incoming flags are carried over, plus
        // FLAG_ACTIVITY_FORWARD_RESULT so the document's result goes to whoever started the given
        // activity for a result.
        intent.addFlags((appIntent.getFlags() & 0x03) | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        if (null != activity)
        {
            activity.startActivity(intent);
        }
    }

    /**
     * Rebuilds the ribbon panel item list and its adapter. The adapter looks up the active
     * document each time a row is drawn, so click listeners and text styling are attached only
     * once a document activity is registered.
     */
    private void CreateUI()
    {
        m_Items = new ArrayList<CFxMenuItemInfo>();

        m_Adapter = new ArrayAdapter<CFxMenuItemInfo>(this, R.layout.ribbon_panel_item, R.id.panel_name)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();

                View v = convertView;

                // Reuses the recycled row when one is passed in and inflates a new one otherwise.
                if (v == null)
                {
                    LayoutInflater vi;
                    vi =  (LayoutInflater)parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    v = vi.inflate(R.layout.ribbon_panel_item, parent, false);
                }

                ImageButton button = (ImageButton)v.findViewById(R.id.panel_close);
                if (null != activity)
                {
                    button.setOnClickListener(activity.GetRibbonBar());
                }
                // Each clickable part of the row carries its position as a tag, so the single
                // ribbon bar listener can tell which row was tapped.
                button.setTag(position);


                TextView head = (TextView)v.findViewById(R.id.panel_name);
                if (null != head)
                {
                    head.setText(getItem(position).m_Label);
                    if (null != activity)
                    {
                        head.setTextAppearance(activity, R.style.RibbonItemText);
                    }
                    head.setTag(position);
                    if (null != activity)
                    {
                        head.setOnClickListener(activity.GetRibbonBar());
                    }
                }

                ImageButton view = (ImageButton)v.findViewById(R.id.panel_image);
                if (null != view)
                {
                    view.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    view.setBackgroundResource(getItem(position).m_IconId);
                    view.setScaleType(ImageView.ScaleType.CENTER);
                    view.setTag(position);
                    if (null != activity)
                    {
                        view.setOnClickListener(activity.GetRibbonBar());
                    }
                }
                return v;
            }
        };
    }

    /**
     * Marks the document open, lets new opens through the in-flight guard, posts a regen to the
     * queue and notifies the active document, which must already be set.
     */
    public void OnDocumentOpened()
    {
        m_bDocumentOpened.set(true);
        m_bDocumentOpening = false;
        m_MessageQueue.PostMessage(m_MessageQueue.new CFxRegenEvent());
        GetActiveDocument().OnDocumentOpened();
    }

    /**
     * The flags are reset on the calling thread at once, while the teardown runs later on the
     * document's UI thread; m_ActiveDocument must be non-null both now and when the runnable runs.
     */
    public void OnDocumentClosed()
    {
        m_bDocumentOpened.set(false);
        m_bDocumentOpening = false;
        m_ActiveDocument.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CFxDockWidgetArea leftDockArea = (CFxDockWidgetArea) m_ActiveDocument.findViewById(R.id.leftdockarea);
                leftDockArea.OnDocumentClosed();
                CFxDockWidgetArea bottomDockArea = (CFxDockWidgetArea) m_ActiveDocument.findViewById(R.id.bottomdockarea);
                bottomDockArea.OnDocumentClosed();

                m_ActiveDocument.OnDocumentClosed();

                String path = null;

                // For files sent from another app, the "file" extra is deleted only when its path
                // contains a "/local/" segment, so ".../cache/local/x.dwg" is removed while
                // "/sdcard/x.dwg" is kept; an empty extra means nothing is deleted.
                if (m_ActiveDocument.IsFileSentFromOtherApp()) {
                    Intent intent = m_ActiveDocument.getIntent();
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        path = extras.getString("file");
                        if (!"".equals(path)) {
                            // Consistency check !!!!
                            if (path != null && !path.matches(".*/local/.*")) {
                                Log.e(LOG_TAG, "Consistency failure, will not delete temporary cache file!");
                                path = null;
                            }
                        } else {
                            path = null;
                        }
                    }
                }

                // Removing intermediate copy of file, if it was used.
                if (path != null) {
                    File intermediate = new File(path);
                    if (!intermediate.delete()) {
                        Log.e(LOG_TAG, "Cannot remove intermediate file");
                    }
                }

                // Picked points go back as the "result" extra; when there are none the intent
                // stays null, so setResult gets no data.
                String result = CFxJNIEntryPoint.GetPickedPoints();
                Intent intent = null;
                if (result != null && !result.isEmpty()) {
                    intent = new Intent();
                    intent.putExtra("result", result);
                }
                m_ActiveDocument.setResult(m_ActiveDocument.m_iIntentResultCode, intent);
                m_ActiveDocument.finish();
                // Cleared before the connection is torn down, so GetActiveDocument returns null
                // from here on.
                m_ActiveDocument = null;

                CFxJNIEntryPoint.deinitFxConnection();
            }
        });
    }

    ArrayList<CFxMenuItemInfo>        GetMenuItems()      {   return m_Items; }
    ArrayAdapter<CFxMenuItemInfo>     GetMenuAdapter()     {   return m_Adapter; }

    /**
     * Also treats a document whose activity is already destroyed as closed and clears the flag;
     * this method never sets the flag.
     */
    public boolean IsDocumentOpened()
    {
        if (m_ActiveDocument != null && m_ActiveDocument.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED)
        {
            m_bDocumentOpened.set(false);
        }

        return m_bDocumentOpened.get();
    }

    /**
     * Must be called by the document activity before OnDocumentOpened and the other methods that
     * use m_ActiveDocument.
     */
    public void SetActiveDocument(CFxDocumentActivity doc)
    {
        m_ActiveDocument = doc;
    }

    public CFxDocumentActivity GetActiveDocument()  {   return m_ActiveDocument;    }

    public CFxLicenseInfo   GetLicenseInfo()    {   return m_LicenseInfo;   }

    /**
     * Returns the full path when the file exists under the font folder, and an empty string
     * otherwise, never null.
     */
    public String FindFont(String sFontName)
    {
        String sRetFont = m_sFontPath + File.separator + sFontName ;
        if (new File(sRetFont).exists())
        {
            return sRetFont;
        }
        return "";
    }

    /**
     * The folder is the external storage root plus the application label, so a label "MyApp" gives
     * "<external storage>/MyApp"; InitAresDirectory uses the same formula.
     */
    public String GetAresPath()
    {
        final String applicationName = String.valueOf(getApplicationContext().getPackageManager().getApplicationLabel(getApplicationInfo()));
        final String sAresPath = Environment.getExternalStorageDirectory()
                + File.separator + applicationName;

        return sAresPath;
    }

    /**
     * Creates the drawings folder, then copies plugin, sample and support assets only when that
     * folder is readable and writable. Samples go into a Samples folder inside the drawings
     * folder, and only support files are refreshed after an app update. Profiles, and UserAppData
     * recursively, are copied without that check, into a path supplied by the native layer.
     */
    public void InitAresDirectory()
    {
        final String applicationName = String.valueOf(getApplicationContext().getPackageManager().getApplicationLabel(getApplicationInfo()));
        final String sAresPath = Environment.getExternalStorageDirectory()
                + File.separator + applicationName;

        m_sDrawingPath = sAresPath + File.separator + "Drawings";
        File drawingDir = new File(m_sDrawingPath);
        if (!drawingDir.exists())
        {
            drawingDir.mkdirs();
        }

        if (drawingDir.canRead() && drawingDir.canWrite())
        {
            m_sPluginPath = sAresPath + File.separator + "Plugins";
            updateFolder(m_sPluginPath, "Plugins", false);

            m_sSamplesPath = sAresPath + File.separator + "Samples";
            updateFolder(m_sDrawingPath+File.separator+"Samples", "Samples", false);

            m_sSupportPath = sAresPath + File.separator + "Support";
            updateFolder(m_sSupportPath, "Support", true);
        }

        m_sProfilesPath = CFxJNIEntryPoint.makeFullPath(5, "");
        updateFolder(m_sProfilesPath, "Profiles", false);

        updateSubFolders(m_sProfilesPath + File.separator + "UserAppData", "UserAppData", false);

    }
    /**
     * Only sets and creates the drawings folder; no assets are copied here.
     */
    public void InitAresDirectory_on_permission_request()
    {
        final String applicationName = String.valueOf(getApplicationContext().getPackageManager().getApplicationLabel(getApplicationInfo()));
        final String sAresPath = Environment.getExternalStorageDirectory()
                + File.separator + applicationName;

        m_sDrawingPath = sAresPath + File.separator + "Drawings";
        File drawingDir = new File(m_sDrawingPath);
        if (!drawingDir.exists())
        {
            drawingDir.mkdirs();
        }
    }

    private void updateFolder(String folderPath, String assetPath, boolean bUpdate)
    {
        updateFolder(folderPath, assetPath, bUpdate, false);
    }

    private void updateSubFolders(String folderPath, String assetPath, boolean bUpdate)
    {
        updateFolder(folderPath, assetPath, bUpdate, true);
    }

    /**
     * Copies every asset under assetPath into folderPath, creating the folder only when the asset
     * folder is non-empty. An existing file is overwritten only when bUpdate is true and the file
     * is older than the installed package file, for example a copy written before an app update. A
     * failed copy is logged and the loop goes on; a failed listing stops the whole call.
     */
    private void updateFolder(String folderPath, String assetPath, boolean bUpdate, boolean bUpdateSubFolders)
    {
        final AssetManager assetManager = getAssets();
        //If bUpdate is true, files older than the installed package will be overwritten. Else existing files are kept.
        File yourFile = new File(getApplicationInfo().sourceDir);

        try
        {
            String[] assetList = assetManager.list(assetPath);
            if (assetList.length > 0)
            {
                File folderDesination = new File(folderPath);
                if (!folderDesination.exists())
                {
                    folderDesination.mkdirs();
                }

                for (String asset : assetList)
                {
                    String assetFilePaht = assetPath + File.separator + asset;
                    // An entry with children of its own counts as a subfolder and is copied by
                    // recursion; without bUpdateSubFolders, such entries go to the file copy path
                    // below.
                    if (bUpdateSubFolders &&  assetManager.list(assetFilePaht).length > 0)
                    {
                        updateFolder(folderPath + File.separator + asset, assetFilePaht, bUpdate, bUpdateSubFolders);
                    }
                    else
                    {
                        try
                        {
                            InputStream source = assetManager.open(assetFilePaht);
                            try
                            {
                                String destName = folderPath + File.separator + asset;
                                File destFile = new File(destName);
                                if (!destFile.exists() || (destFile.lastModified() < yourFile.lastModified() && bUpdate))
                                {
                                    OutputStream destination = new FileOutputStream(destName);
                                    try
                                    {
                                        copyFile(source, destination);
                                        destination.flush();
                                    }
                                    finally
                                    {
                                        destination.close();
                                    }
                                }
                            }
                            finally
                            {
                                source.close();
                            }
                        }
                        catch (IOException ioEx)
                        {
                            Log.w(LOG_TAG, "Failed to copy asset file: " + asset);
                        }
                    }
                }

            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; it neither flushes nor closes, which the caller
     * does.
     */
    private void copyFile(InputStream inStream, OutputStream outStream) throws IOException
    {
        byte[] buffer = new byte[1024];
        int readBytes = 0;

        while ((readBytes = inStream.read(buffer)) != -1)
        {
            outStream.write(buffer, 0, readBytes);
        }
    }

    /**
     * Runs on the message queue after plugins load, and caches the native command list returned by
     * GetCommandList.
     */
    private void InitCommandList()
    {
        m_CommandList = CFxJNIEntryPoint.GetCommandList();
    }
    public String[] GetCommandList()    {   return m_CommandList;    }

   /**
    * Passes the native library folder and the app's paths to native code, then wraps the native
    * preferences handle. If the package info lookup fails it returns early, and m_Preferences
    * stays null.
    */
   public void InitJNI()
   {
       PackageManager packageManager;
       String packageName;
       packageManager = getPackageManager();
       packageName = getPackageName();
       String applicationPath = "";

       try {
           PackageInfo info = packageManager.getPackageInfo(packageName, 0);
           applicationPath = info.applicationInfo.nativeLibraryDir;
       } catch (PackageManager.NameNotFoundException e)
       {
           Log.w(LOG_TAG, "Error Package name not found ", e);
           return;
       }

       CFxJNIEntryPoint.OnApplicationStarted(applicationPath, m_sSupportPath, getFilesDir().getPath(), getExternalCacheDir().getPath(), m_sProfilesPath, m_sFontPath);
       long l = CFxJNIEntryPoint.GetPreferences();
       m_Preferences = new CFxPreferences(l, false);
    }

    public String GetPluginPath()  {   return m_sPluginPath;   }
    public String GetSupportPath()  {   return m_sSupportPath;   }
    public String GetProfilesPath(){return m_sProfilesPath;}
    public CFxPreferences GetPreferences() {return m_Preferences;   }
    /**
     * The cast holds whenever setQtActivityDelegate was given a QtActivityDelegate.
     */
    public QtActivityDelegate GetActivityDelegate() { return (QtActivityDelegate)m_delegateObject; }

    /**
     * Collects the delegate's public methods that are declared in the Qt Android package, and this
     * class's own public fields. For each such method that CFxDocumentActivity declares with the
     * same name and parameter types, it adds the method to m_delegateMethods and assigns it to the
     * static field of the same name; for example a matching dispatchKeyEvent fills both the map
     * key and the dispatchKeyEvent field.
     */
    public static void setQtActivityDelegate(Object object)
    {
        m_delegateObject = object;

        ArrayList<Method> qtMethod = new ArrayList<Method>();
        Method[] methods = m_delegateObject.getClass().getMethods();
        for (Method method : methods)
        {
            if (method.getDeclaringClass().getName().startsWith("org.qtproject.qt5.android"))
                qtMethod.add(method);
        }

        ArrayList<Field> fields = new ArrayList<Field>();
        Field[] members = CFxApplication.class.getFields();
        for (Field field : members)
        {
            if (field.getDeclaringClass().getName().equals(CFxApplication.class.getName()))
                fields.add(field);
        }

        for (Method method : qtMethod)
        {
            try
            {
                // getDeclaredMethod sees only methods declared in CFxDocumentActivity itself and
                // throws when there is none, which the empty catch below turns into a skip.
                CFxDocumentActivity.class.getDeclaredMethod(method.getName(), method.getParameterTypes());
                if (m_delegateMethods.containsKey(method.getName()))
                {
                    m_delegateMethods.get(method.getName()).add(method);
                }
                else
                {
                    ArrayList<Method> arrayList = new ArrayList<Method>();
                    arrayList.add(method);
                    m_delegateMethods.put(method.getName(), arrayList);
                }

                for (Field field : fields)
                {
                    if (field.getName().equals(method.getName()))
                    {
                        try
                        {
                            field.set(null, method);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Forwards termination to the first matching delegate method, if any, before the framework
     * handler; Android calls onTerminate only in emulated processes.
     */
    @Override
    public void onTerminate()
    {
        if (m_delegateObject != null && m_delegateMethods.containsKey("onTerminate"))
        {
            invokeDelegateMethod(m_delegateMethods.get("onTerminate").get(0));
        }

        super.onTerminate();
    }

    /**
     * Index of the first CFxDocumentActivity frame in the stack trace, found on the first
     * delegated call and reused afterwards; -1 means not yet found.
     */
    private static int stackDeep = -1;

    /**
     * invoked tells a delegate call that ran apart from one that did not, since methodReturns is
     * null both for void methods and when nothing ran.
     */
    static public class InvokeResult
    {
        public boolean invoked = false;
        public Object  methodReturns = null;
    }

    /**
     * Takes the calling method's name from the CFxDocumentActivity stack frame and runs the first
     * delegate overload with that name and the same number of arguments. For example,
     * onKeyDown(keyCode, event) calling invokeDelegate(keyCode, event) runs the two-argument
     * onKeyDown of the delegate. The result has invoked false when there is no delegate, no map
     * entry or no arity match.
     */
    public static InvokeResult invokeDelegate(Object... args)
    {
        InvokeResult result = new InvokeResult();
        if (m_delegateObject == null)
            return result;
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (-1 == stackDeep)
        {
            String name = CFxDocumentActivity.class.getCanonicalName();
            for (int nIndex = 0; nIndex < stackTraceElements.length; nIndex++)
            {
                if (stackTraceElements[nIndex].getClassName().equals(name))
                {
                    stackDeep = nIndex;
                    break;
                }
            }
        }
        String currentMethod = stackTraceElements[stackDeep].getMethodName();
        if (-1 != stackDeep && m_delegateMethods.containsKey(currentMethod))
        {
            for (Method method : m_delegateMethods.get(currentMethod))
            {
                //TODO: Need to compare parameters too
                if (method.getParameterTypes().length == args.length)
                {
                    result.methodReturns = invokeDelegateMethod(method, args);
                    result.invoked = true;
                    return result;
                }
            }
            return result;
        }
        else
            return result;
    }

    /**
     * Any exception from the reflective call is printed and the result is null, so null here also
     * means failure.
     */
    public static Object invokeDelegateMethod(Method method, Object... args)
    {
        Object returnValue = null;
        try
        {
            returnValue = method.invoke(m_delegateObject, args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnValue;
    }

    public CFxUILoader GetUI()
    {
        return this.m_UILoader;
    }


    /**
     * Accepts only names of the form lib<name>.so and strips the prefix and suffix: "/x/libfoo.so"
     * gives "libfoo.so", whose length 9 makes substring(3, 6) return "foo"; any other name returns
     * an empty string. The plugin is recorded in both preference files and starts disabled.
     */
    public String  RegisterPlugin(String path)
    {
        String sFileName = new File(path).getName();

        if (!(sFileName.startsWith("lib") && sFileName.endsWith(".so")))
        {
            return "";
        }

        sFileName = sFileName.substring(3, sFileName.length() - 3);

        m_Plugins.add(sFileName);
        SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("plugins", m_Plugins);
        editor.commit();
        sharedPref = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean(sFileName, false);
        editor.commit();

        return sFileName;
    }

    /**
     * Removes the plugin from memory and both preference files, then refreshes the plugin and
     * run-command tools on the UI thread, so a document activity must be active.
     */
    public void UnregisterPlugin(final String sPlugin)
    {
        m_Plugins.remove(sPlugin);
        SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("plugins", m_Plugins);
        editor.commit();
        sharedPref = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.remove(sPlugin);
        editor.commit();
        m_ActiveDocument.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_ActiveDocument.GetRibbonBar().GetTools().GetPluginTool().OnPluginUninstalled(sPlugin);
                m_ActiveDocument.GetRibbonBar().GetTools().GetRunCommandTool().RefreshCommandList();
            }
        });
    }

    /**
     * Runs on the message queue during InitApplication; it restores every stored plugin name but
     * loads only those whose enabled flag in the .PLUGINS preferences is true, so a newly
     * registered plugin loads only after SetPluginState enables it.
     */
    void LoadTxPlugins()
    {
        SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);
        Set<String> plugins = sharedPref.getStringSet("plugins", new ConcurrentSkipListSet<String>());
        for (String plugin: plugins)
        {
            m_Plugins.add(plugin);
            sharedPref = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
            if (sharedPref.getBoolean(plugin, false) == true)
            {
                CFxJNIEntryPoint.LoadPlugin(plugin);
            }
        }
    }

    /**
     * Persists the enabled flag, then updates the plugin tool on the UI thread while refreshing
     * the run-command list on the calling thread; both need an active document.
     */
    void SetPluginState(final String sPluginName, final boolean bState)
    {
        SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(sPluginName, bState);
        editor.commit();
        m_ActiveDocument.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_ActiveDocument.GetRibbonBar().GetTools().GetPluginTool().OnItemChanged(sPluginName, bState);
            }
        });
        m_ActiveDocument.GetRibbonBar().GetTools().GetRunCommandTool().RefreshCommandList();
    }

    /**
     * Returns the live set, not a copy, so changes made by callers also reach the set written to
     * preferences.
     */
    public Set<String> GetPluginList() {
        return m_Plugins;
    }
    public String  GetPackageName()
    {
        return m_PackageName;
    }

    String GetResourcePackageName()
    {
        return m_ResourcePackageName;
    }

    /**
     * Shares a file through this app's file provider, whose authority is the package name plus
     * ".fileprovider". ACTION_VIEW puts the URI in the data; other actions attach it as a stream
     * with a MIME type chosen by extension: dwg and dxf are fixed, others come from MimeTypeMap,
     * for example "plan.PDF" gives "pdf" and then application/pdf. With no dot, the whole
     * lowercased path becomes the extension, and an unknown type falls back to
     * application/octet-stream.
     */
    public void ShareFile(String sFile, boolean waitForResult, int title, String action)
    {
        File shareFile = new File(sFile);
        Intent intentShareFile = new Intent(action);
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", shareFile);
        intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Intent.ACTION_VIEW.equals(action))
        {
            intentShareFile.setData(uri);
        }
        else
        {
            int dotPos = sFile.lastIndexOf('.');
            String extension = sFile.substring(dotPos + 1).toLowerCase();
            String mime = null;
            if ("dwg".equals(extension))
            {
                mime = "application/acad";
            }
            else if ("dxf".equals(extension))
            {
                mime = "application/dxf";
            }
            else if (extension != null)
            {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (null == mime)
            {
                mime = "application/octet-stream";
            }
            intentShareFile.setType(mime);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", shareFile));
        }

        // Accessing currently active activity to start the chooser.
        // If it is not selected, we consider that it is opened from file browser
        Activity owner = (m_ActiveDocument != null) ? m_ActiveDocument : m_FileBrowser;

        // Intent to open system chooser of installed applications which support sharing user content
        try
        {
            // When a result is wanted, a new message loop is started before the chooser opens, and
            // the result reaches the owner's onActivityResult with request code 4.
            if (waitForResult)
            {
                CFxMessageLoop shareWaitLoop = new CFxMessageLoop();
                shareWaitLoop.Start();
                owner.startActivityForResult(
                        Intent.createChooser(intentShareFile, getString(title)),
                        4);
            }
            else
            {
                owner.startActivity(Intent.createChooser(intentShareFile, getString(title)));
            }
        }
        catch (ActivityNotFoundException e)
        {
            // Shown when no installed app can handle the chooser intent.
            Toast.makeText(owner, getString(R.string.no_app_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the link as plain text with a default subject from the owner activity, chosen the same
     * way as in ShareFile.
     */
    public void ShareString(String sLink)
    {
        Intent shareIntent = new Intent (Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.default_share_link));
        shareIntent.putExtra(Intent.EXTRA_TEXT, sLink);
        shareIntent.setType("text/plain");

        // Accessing currently active activity to start the chooser.
        // If it is not selected, we consider that it is opened from file browser
        Activity owner = (m_ActiveDocument != null) ? m_ActiveDocument : m_FileBrowser;

        owner.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.default_share_link_title)));
    }

    /**
     * Queued command strings are handed out one at a time, in order, by GetPostedExpression.
     */
    public void PostCommand(String sCommand)
    {
        m_PostedExpressions.add(sCommand);
    }

    /**
     * Returns null when no command is waiting.
     */
    public String GetPostedExpression()
    {
        return m_PostedExpressions.poll();
    }


    public int GetVersionType()    {   return m_iVersionType;  };

    /**
     * Maps Locale.toString to a UI language folder: German, French, Spanish, Korean and Portuguese
     * match on the language prefix, so "de_AT" gives german, while the others need the exact
     * case-insensitive language and country. "zh_HK", a bare "tr" or a value with a script suffix
     * such as "zh_CN_#Hans" falls back to english.
     */
    public String GetLanguage()
    {
        String sLanguage = "english";

        String ISO = Locale.getDefault().toString();

        if (ISO.startsWith("de_"))
        {
            sLanguage = "german";
        }
        else if (ISO.compareToIgnoreCase("tr_TR") == 0)
        {
            sLanguage = "turkish";
        }
        else if (ISO.compareToIgnoreCase("pl_PL") == 0)
        {
            sLanguage = "polish";
        }
        else if (ISO.compareToIgnoreCase("ja_JP") == 0)
        {
            sLanguage = "japanese";
        }
        else if (ISO.startsWith("fr_"))
        {
            sLanguage = "french";
        }
        else if (ISO.compareToIgnoreCase("zh_CN") == 0)
        {
            sLanguage = "chinese/simplified";
        }
        else if (ISO.compareToIgnoreCase("zh_TW") == 0)
        {
            sLanguage = "chinese/traditional";
        }
        else if (ISO.compareToIgnoreCase("it_IT") == 0)
        {
            sLanguage = "italian";
        }
        else if (ISO.startsWith("es_"))
        {
            sLanguage = "spanish";
        }
        else if (ISO.startsWith("ko_"))
        {
            sLanguage = "korean";
        }
        else if (ISO.compareToIgnoreCase("ru_RU") == 0)
        {
            sLanguage = "russian";
        }
        else if (ISO.startsWith("pt_"))
        {
            sLanguage = "portuguese";
        }
        else if (ISO.compareToIgnoreCase("cs_CZ") == 0)
        {
            sLanguage = "czech";
        }

        return sLanguage;
    }


    private String m_sHelpPath;

    public String getHelpPath() {
        String language = GetLanguage();

        AssetManager assets = getAssets();

        //By default we point the english folder
        m_sHelpPath = "file:///android_asset/help/english/";

        try {
            String[] assetList = assets.list("help/" + language);
            // if equal 0 means no folder otherwise true
            if (assetList.length > 0) {
                //other language
                m_sHelpPath = "file:///android_asset/help/" + language + "/";
            }
        }
        catch (Exception ex)
        {
            //help/<folder> not found => fall to default folder [help/english]
        }
        return m_sHelpPath;

    }

    private String m_sQuicktourPath;

    /**
     * Same lookup as getHelpPath, but for the quicktour asset folders.
     */
    public String getQuicktourPath() {
        String language = GetLanguage();

        AssetManager assets = getAssets();

        //By default we point the english folder
        m_sQuicktourPath = "file:///android_asset/quicktour/english/";

        try {
            String[] assetList = assets.list("quicktour/" + language);
            // if equal 0 means no folder otherwise true
            if (assetList.length > 0) {
                //other language
                m_sQuicktourPath = "file:///android_asset/quicktour/" + language + "/";
            }
        }
        catch (Exception ex)
        {
            //quicktour/<folder> not found => fall to default folder [quicktour/english]
        }
        return m_sQuicktourPath;

    }

    public int getProduct() { return m_iProduct; }

    /**
     * The connection flag can only be cleared, through setFxConnectionMissed; nothing here
     * restores it.
     */
    public boolean isFxConnectionLoaded() { return m_bFxConnectionLoaded; }
    public void setFxConnectionMissed() { m_bFxConnectionLoaded = false; }
    /**
     * Stores whichever activity the caller reports; this class never clears it on its own.
     */
    public void SetTopActivity(Activity topActivity) {
        m_TopActivity = topActivity;
    }
    public Activity GetTopActivity() { return m_TopActivity; }
}

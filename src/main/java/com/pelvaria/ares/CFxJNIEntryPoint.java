/*
 * Connects the app's Java side with native code through JNI. It loads the native shared libraries,
 * declares the native methods that Java calls, and provides static methods that native code calls
 * back into for message boxes, file names and paths, plugins, the command and action bars, export
 * counts and font substitution. Nearly every callback reaches app state through the CFxApplication
 * singleton, usually its active CFxDocumentActivity. Most methods that change views post a
 * Runnable with runOnUiThread, so the change runs on the UI thread whichever thread calls them.
 * The library loaders have to run before any native method here is called, and static fields hold
 * the custom action-bar view and the toolbar spacing saved while that view is shown.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.Stack;

public class CFxJNIEntryPoint
{
    /**
     * View placed in the action bar by SetCustomAppBarVisibility(true); SetCustomAppBar only
     * stores it, and showing it casts its parent to a Toolbar right after installing it, so it
     * must be set before the bar is shown.
     */
    public static View widget = null;
    static Stack<CFxJavaDialog> m_ActiveDialogs = new Stack<CFxJavaDialog>();
    /**
     * Toolbar start inset and right padding saved before the custom view zeroes them, and restored
     * when it is hidden; -1 means nothing has been saved yet, e.g. an inset of 16 captured on the
     * first show comes back as 16 on hide.
     */
    static int contentInsetLeft = -1;
    static int paddingRight = -1;


    /**
     * Loads the libraries in the listed order inside one try block, so the first failure is logged
     * under the name held in curlib and every library after it is skipped. The error is not
     * rethrown, so the caller carries on and a later call into a missing library fails with
     * UnsatisfiedLinkError. Keep the order: moving a library ahead of one it links against can
     * make its load fail.
     */
    public static void LoadQtLibraries()
    {
        // curlib is set before each load so the catch block can name the library that failed.
        String curlib = "";
        try
        {
            curlib = "c++_shared";
            System.loadLibrary(curlib);
            
            curlib = "Qt5Core";
            System.loadLibrary(curlib);
            
            curlib = "Qt5Gui";
            System.loadLibrary(curlib);
    
            curlib = "Qt5Widgets";
            System.loadLibrary(curlib);
    
            curlib = "Qt5Xml";
            System.loadLibrary(curlib);
    
            curlib = "Qt5Network";
            System.loadLibrary(curlib);
    
            curlib = "FxPlatformIntegration";
            System.loadLibrary(curlib);
        } catch (UnsatisfiedLinkError e)
        {
            Log.e("JNI", "WARNING: Could not load Qt library " + curlib, e);
        }
    }

    /**
     * Same one-try pattern as LoadQtLibraries for the main native libraries: the first failure is
     * logged and stops the rest of that list, after which FxConnection is still tried on its own.
     */
    public static void LoadLibraries()
    {
        String curlib = "";
        try
        {
            curlib = "TD_Alloc";
            System.loadLibrary(curlib);
            
            curlib = "TD_Root";
            System.loadLibrary(curlib);
            
            curlib = "ThreadPool";
            System.loadLibrary(curlib);
            
            curlib = "sisl";
            System.loadLibrary(curlib); 
            
            curlib = "TD_Ge";
            System.loadLibrary(curlib);
            
            curlib = "TD_SpatialIndex";
            System.loadLibrary(curlib);
            
            curlib = "TD_Gi";
            System.loadLibrary(curlib);
            
            curlib = "TD_DbRoot";
            System.loadLibrary(curlib);
            
            curlib = "TD_Db";
            System.loadLibrary(curlib);
            
            curlib = "TD_Gs";
            System.loadLibrary(curlib);
            
            curlib = "TD_Br";
            System.loadLibrary(curlib);   
            
            curlib = "TD_AcisBuilder";
            System.loadLibrary(curlib);
            
            curlib = "TD_BrepRenderer";
            System.loadLibrary(curlib);
            
            curlib = "TD_BrepBuilder";
            System.loadLibrary(curlib);
            
            curlib = "TD_PDFToolkit";
            System.loadLibrary(curlib);
            
            curlib = "TD_PdfExport";
            System.loadLibrary(curlib);
            
            curlib = "RecomputeDimBlock";
            System.loadLibrary(curlib);
            
            curlib = "ModelerGeometry";
            System.loadLibrary(curlib);
            
            curlib = "FacetModeler";
            System.loadLibrary(curlib);
            
            curlib = "AecGeometry";
            System.loadLibrary(curlib);   
            
            curlib = "DDKERNEL";
            System.loadLibrary(curlib);
            
            curlib = "FXCommandsBase";
            System.loadLibrary(curlib);
            
            curlib = "FXRenderBase";
            System.loadLibrary(curlib);
            
            curlib = "FXDCL";
            System.loadLibrary(curlib);
            
            curlib = "ARGONQT";
            System.loadLibrary(curlib);
            
            curlib = "FxCommands";
            System.loadLibrary(curlib);
            
            curlib = "FxTouch";
            System.loadLibrary(curlib);

            curlib = "CommonUI";
            System.loadLibrary(curlib);

            curlib = "FXGripPoints";
            System.loadLibrary(curlib);

            curlib = "FxDimCommands";
            System.loadLibrary(curlib);

            curlib = "FxCurves";
            System.loadLibrary(curlib);
            
            curlib = "RxRasterServices";
            System.loadLibrary(curlib);
            
            curlib = "FxEvalWatcher";
            System.loadLibrary(curlib);

            curlib = "FXProperties";
            System.loadLibrary(curlib);
            
            curlib = "FxDrawCommands";
            System.loadLibrary(curlib);
            
        } catch (UnsatisfiedLinkError e)
        {
            Log.e("JNI", "WARNING: Could not load " + curlib, e);
        }
        
        // Kept in its own try so it is attempted even when the list above stopped early, and its
        // absence is recorded with setFxConnectionMissed instead of being logged.
        try
        {
            curlib = "FxConnection";
            System.loadLibrary(curlib);
        }
        catch (UnsatisfiedLinkError e)
        {
            CFxApplication.GetApplication().setFxConnectionMissed();
        }
    }

    /**
     * The native methods declared from here on are implemented in the loaded libraries; calling
     * one whose library has not been loaded throws UnsatisfiedLinkError.
     */
    public native static void setDBMOD(int _orthomode);

    public native static int getOrthomode();

    public native static boolean OnGesturePan(int _state, float _dx, float _dy, float _centerX, float _centerY);

    public native static boolean OnGesturePinch(int _state, float _totalScaleFactor, float _recentScaleFactor, float _centerX, float _centerY, boolean _angleFixed);

    public native static boolean OnMouseEvent(int _eventType, int _modifiers, int _button, int _x, int _y, int _globalX, int _globalY, double _wheelDelta);

    public native static boolean OnInitOpenGL();

    public native static long GetPreferences();

    public native static boolean OnSize(int _width, int _height);

    public native static void StartSelection(int x, int y, boolean keepPrevious);

    public native static boolean EmitSingleClickSelect(int XLog, int YLog, boolean bVertex);

    public native static boolean IsInsideSelect();

    public native static boolean IsInsideCommand();

    public native static boolean isMainSelectionSetEmpty();

    public native static boolean OnDraw();

    public native static boolean OnEsc();

    public native static boolean ProcessPostedEvents();

    public native static void SetInitialDirPath(int uiPathType, String strPath);

    public native static String GetInitialDirPath(int uiPathType);

    public native static String ParseDIESEL(String strNonDiesel);

    public native static boolean GetFinalPoint(double[] point);

    public native static void StartCloudCommenting(String p0, String p1, String p2, String p3);

    public native static void StopCloudCommenting();

    public native static boolean initBluetoothCommand();

    public static void getPoint(int[] ret)
    {
    }

    /**
     * Called from native code; forwards to CFxMessageBox and hands back its result unchanged, so
     * the meaning of flags and of the returned int is fixed there.
     */
    public static int doMessageBox(String strTitle, String text, int flags)
    {
        return CFxMessageBox.MessageBox(strTitle, text, flags);
    }

    /**
     * Same forwarding for the choice box; the three extra strings pass through in order without
     * being checked here.
     */
    public static int doChoiceMessageBox(String strTitle, String text, int flags, String strCheckBox, String strDeleteHatch, String strDeleteSpline)
    {
        return CFxMessageBox.ChoiceMessageBox(strTitle, text, flags, strCheckBox, strDeleteHatch, strDeleteSpline);
    }

    public static void javaNotify(int msgID)
    {
    }

    public native static void loadApplication(String path);

    /**
     * Creates a new CFxBluetoothManager on every call and calls Connect on it; the method returns
     * true in every case, whatever Connect does.
     */
    public static boolean InitBluetooth()
    {
        new CFxBluetoothManager().Connect();
        return true;
    }

    public native static void LoadPlugin(String path);

    public native static boolean OnCommand(String command);

    public native static void SetTouchMode(boolean bTouch);

    public native static boolean GetTouchMode();

    public native static void SwitchScreenLoupe(boolean bSwitch);

    public native static void ShowGeneralSettings();

    public native static String GetPickedPoints();

    public native static int GetHotGripCount();

    public native static int[] GetPreviewBitmap(String name, int[] colorTable);

    public native static boolean OnApplicationStarted(String strFullAppLocation, String strApplicationSettingsLocation, String strAppLanguage,
                                                      String strAppVersionName, String strUserName, String strDeviceHardwareId);

    public native static String[] GetCommandList();

    public native static boolean IsPlanMode();

    public native static boolean finit();

    public native static void ApplyDraftingParameters(int ltype, int lweight, int euid, int colIdx, int red_green_blue);

    public native static void ProfileSave();

    public native static void nativeinitFxConnection(boolean init);
    /**
     * Guarded by isFxConnectionLoaded, so nativeinitFxConnection(true) runs only when the
     * application reports that library loaded; deinitFxConnection mirrors this with false.
     */
    public static void initFxConnection ()
    {
        if (CFxApplication.GetApplication().isFxConnectionLoaded())
            nativeinitFxConnection(true);
    }

    public static void deinitFxConnection ()
    {
        if (CFxApplication.GetApplication().isFxConnectionLoaded())
            nativeinitFxConnection(false);
    }

    public static String findFont (String fontName)
    {
        return CFxApplication.GetApplication().FindFont(fontName);
    }

    public static String GetAppName()
    {
        return CFxApplication.GetApplication().getResources().getString(R.string.app_name);
    }

    //Save as: first param = current path, next title for window, then p3 = file extension or empty string if no filter established
    public static String getFileName(final String strPath, String title, String filter)
    {
        // selection is a one-element array handed to GetString and starts at 0; cursorPos is where
        // the cursor starts inside the default text.
        int[] selection = new int[1];
        selection[0] = 0;
        int cursorPos = 0;

        // The extension gets a leading dot so it can serve as default text, e.g. filter "pdf"
        // becomes ".pdf"; an empty filter stays empty.
        if (filter.isEmpty() == false)
            filter = "." + filter;

        File f = new File(strPath);
        // When strPath is a file or does not exist, the file name replaces the extension as
        // default text and the cursor goes before its first dot: "plan.v2.pdf" gives cursorPos 4.
        // An empty strPath also lands here with an empty name, so the default text is empty and
        // the cursor is at 0; an existing directory keeps the ".ext" default.
        if (!f.exists() || (f.exists() && f.isFile()))
        {
            filter = f.getName();
            int dotPos = f.getName().indexOf('.');
            if (dotPos != -1)
                cursorPos = dotPos;
        }

        CFxApplication app = CFxApplication.GetApplication();
        CFxUserIO UIO = app.GetUserIO();
        // An empty answer from GetString makes this method return an empty string without building
        // a path.
        final String strFullName = UIO.GetString(title, filter, selection, cursorPos);
        // The folder comes from the drawing path when strPath is empty, from strPath itself when
        // it is a directory, and otherwise from its parent: "/d/old.pdf" with the answer "new.pdf"
        // gives "/d/new.pdf", and a nonexistent "/d/x.pdf" also resolves to "/d".
        if (strFullName.isEmpty())
            return "";
        else if (strPath.isEmpty())
            return app.GetDrawingPath() + File.separator + strFullName;
        else
            return (f.isDirectory() ? f.getAbsolutePath() : f.getParent()) + File.separator + strFullName;
    }

    //1 - app internal storage
    //2 - app cache internal
    //3 - app cache external
    //4 - external sd card
    //5 - external storage app dedicated
    public static String makeFullPath (int pathType, String reference)
    {
        // Unknown path types log an error and return null at once, so reference is never appended.
        // For known types reference is joined with a separator only when non-null and non-empty,
        // e.g. type 2 with "tmp" gives the cache dir followed by "/tmp".
        String ret = null;

        switch (pathType)
        {
            case 1:
                ret = CFxApplication.GetApplication().getFilesDir().getAbsolutePath();
                break;
            case 2:
                ret = CFxApplication.GetApplication().getCacheDir().getAbsolutePath();
                break;
            case 3:
                ret = CFxApplication.GetApplication().getExternalCacheDir().getAbsolutePath();
                break;
            case 4:
                // Type 4 is a folder named after the app under the shared external storage root,
                // not a directory the system assigns to the app.
                ret = Environment.getExternalStorageDirectory() + File.separator + CFxApplication.GetApplication().getString(R.string.app_name);
                break;
            case 5:
                /*The returned path may change over time if the calling
                 application is moved to an adoptable storage device
                 , so only relative paths should be stored. */
                ret = CFxApplication.GetApplication().getExternalFilesDir(null).getAbsolutePath();
                Log.i("makeFullPath", "external files dir = \"" + ret + "\"");
                break;
            default:
                Log.e("JNI", "Unknown path request, value " + pathType);
                return null;
        }

        if (reference != null && reference.length() > 0)
            ret = ret + File.separator + reference;
        return ret;
    }

    /**
     * Delegates to the file browser, passing the selection array through unchanged.
     */
    public static String getTemplatePath (int[] selection)
    {
        CFxApplication app = CFxApplication.GetApplication();
        CFxFileBrowser browser = app.GetBrowser();
        return browser.GetTemplatePath(selection);
    }

    /**
     * The active document is read on the calling thread and captured, so the Runnable shows the
     * command bar of that document even if another becomes active before it runs.
     */
    public static void SetCmdBarVisible ()
    {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CFxCommandBar cmdBar = context.GetCommandBar();
                cmdBar.SetVisible(true);
            }
        });
    }

    /**
     * A lone newline is skipped outright; otherwise every newline is removed, so "Done\n" shows as
     * "Done" and "a\nb" as "ab", and text left empty is dropped. The toast appears only while a
     * document is active; with none, the message is discarded.
     */
    public static void PrintMessage (String msg)
    {
        if (msg.compareTo("\n") == 0)
            return;

        msg = msg.replace("\n", "");
        if (msg.isEmpty())
            return;

        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity != null)
            activity.ShowToast(msg);
    }

    /**
     * The action bar is first updated to state 0, posted rather than waited for. Semicolon lists
     * are split only when non-empty, because "".split(";") yields one empty element rather than
     * none; "A;B" gives ["A","B"]. The UserIO loop receives an empty string as its third argument,
     * and its result is returned unchanged.
     */
    public static String MessageLoop(boolean modeEdit, String strWhat, String strColumns, String str1, int[] iX, double[] dY)
    {
        UpdateActionBar(0);
        String[] ar1 = new String[0];
        if (strColumns.length() > 0)
            ar1 = strColumns.split(";");
        String[] ar2 = new String[0];
        if (str1.length() > 0)
            ar2 = str1.split(";");
        return CFxApplication.GetApplication().GetUserIO().MessageLoop(modeEdit, strWhat, "", ar1, ar2, iX, dY);
    }

    public static void ExitMessageLoop()
    {
        CFxApplication.GetApplication().GetMessageLoop().Exit();
    }

    /**
     * The cursor starts at strDef.length(), the end of the default text, unlike getFileName, which
     * places it before the extension.
     */
    public static String GetString(String strWhat, String strDef, int[] iX)
    {
        return CFxApplication.GetApplication().GetUserIO().GetString(strWhat, strDef, iX, strDef.length());
    }

    /**
     * These four queries read the command bar and ribbon bar directly on the calling thread rather
     * than posting to the UI thread, and they need an active document, since GetActiveDocument's
     * result is used without a null check.
     */
    public static boolean IsCmdBarVisible()
    {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        return activity.GetCommandBar().IsVisible();
    }

    public static int GetCmdBarHeight()
    {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        return activity.GetCommandBar().GetHeight();
    }

    public static int GetRibbonBarWidth()
    {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        return activity.GetRibbonBar().getWidth();
    }

    public static boolean IsRibbonBarVisible()
    {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        return activity.GetRibbonBar().isVisible();
    }

    /**
     * strText is copied into a final local because an anonymous Runnable can only capture final
     * locals; the prompt is then set on the UI thread.
     */
    public static void SetText(String strText)
    {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        final String cpy = strText;
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CFxCommandBar cmdBar = context.GetCommandBar();
                cmdBar.SetPrompt(cpy);
            }
        });
    }

    /**
     * A null or empty class name is passed on as "", so the document never receives null.
     */
    public static void SetDeselectVisibile(final boolean visible, final String commonDxfClassName)
    {
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (commonDxfClassName == null || commonDxfClassName.length() == 0)
                    document.SetDeselectVisibile(visible, "");
                else
                    document.SetDeselectVisibile(visible, commonDxfClassName);
            }
        });
    }

    /**
     * Sets the support action bar title on the UI thread, using the document looked up at call
     * time.
     */
    public static void setWindowTitle(String strTitle)
    {
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        final String copy = strTitle;
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                document.getSupportActionBar().setTitle(copy);
            }
        });
    }

    /**
     * Copies the plugin file into the app's internal files directory under its own name, registers
     * that path, and returns what RegisterPlugin returns. If the source cannot be opened it
     * returns "" with nothing registered, and if the target cannot be created it returns the
     * target path unregistered. UninstallPlugin looks for "lib" + name + ".so", so a plugin named
     * "foo" must arrive as libfoo.so to be removed later.
     */
    public static String InstallPlugin(String strPath)
    {
        FileChannel inChannel = null;
        try
        {
            inChannel = new FileInputStream(strPath).getChannel();
        }
        catch (FileNotFoundException e)
        {
            Log.d("ARES", "inChannel FileNotFoundException");
            e.printStackTrace();
            return "";
        }

        FileChannel outChannel = null;
        String strPlugName = "";
        try
        {
            File f = new File(strPath);
            // Example: "/p/libfoo.so" is copied to the files directory path followed by
            // "/libfoo.so", and FileOutputStream overwrites any file already there.
            strPlugName = CFxApplication.GetApplication().getFilesDir().getPath() + "/" + f.getName();
            outChannel = new FileOutputStream(strPlugName).getChannel();
        }
        catch (FileNotFoundException e)
        {
            Log.d("ARES", "inChannel/outChannel FileNotFoundException");
            e.printStackTrace();
            return strPlugName;
        }

        try
        {
            // transferTo is asked for the whole source size from offset 0 in a single call. The
            // catches below must keep their order: ClosedByInterruptException extends
            // AsynchronousCloseException, which extends ClosedChannelException, an IOException, so
            // a superclass placed first would make the later clauses unreachable and fail to
            // compile.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            outChannel.close();
        }
        catch (IllegalArgumentException e)
        {
            Log.d("ARES", "TransferTo IllegalArgumentException");
            e.printStackTrace();
        }
        catch (NonReadableChannelException e)
        {
            Log.d("ARES", "TransferTo NonReadableChannelException");
            e.printStackTrace();
        }
        catch (NonWritableChannelException e)
        {
            Log.d("ARES", "TransferTo NonWritableChannelException");
            e.printStackTrace();
        }
        catch (ClosedByInterruptException e)
        {
            Log.d("ARES", "TransferTo ClosedByInterruptException");
            e.printStackTrace();
        }
        catch (AsynchronousCloseException e)
        {
            Log.d("ARES", "TransferTo AsynchronousCloseException");
            e.printStackTrace();
        }
        catch (ClosedChannelException e)
        {
            Log.d("ARES", "TransferTo ClosedChannelException");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.d("ARES", "TransferTo IOException");
            e.printStackTrace();
        }

        // Reached whatever the copy outcome once both channels were opened, since copy errors
        // above are only logged.
        return CFxApplication.GetApplication().RegisterPlugin(strPlugName);
    }

    /**
     * Unregisters the plugin by name before deleting "lib" + name + ".so" from the files
     * directory; File.delete reports failure by returning false, which is ignored, so a missing
     * file raises no error.
     */
    public static void UninstallPlugin(String strPluginName)
    {
        CFxApplication.GetApplication().UnregisterPlugin(strPluginName);
        String strPlugName = CFxApplication.GetApplication().getFilesDir().getPath() + "/lib" + strPluginName + ".so";
        File f = new File(strPlugName);
        f.delete();
    }

    static void SetPluginState(String strPlugin, boolean bActive)
    {
        CFxApplication.GetApplication().SetPluginState(strPlugin, bActive);
    }

    /**
     * Shares strName through the application's ShareFile with ACTION_SEND and the open_with_title
     * string.
     */
    static void ShareFile(String strName)
    {
        CFxApplication.GetApplication().ShareFile(strName, true, R.string.open_with_title, Intent.ACTION_SEND);
    }

    static int GetVersionType()
    {
        CFxApplication application = CFxApplication.GetApplication();
        return application.GetVersionType();
    }

    static int GetGDE()
    {
        CFxApplication application = CFxApplication.GetApplication();
        return application.getResources().getInteger(R.integer.id_gde_touch);
    }

    /**
     * Despite its name this returns nothing: it starts CFxHelpActivity from the file browser with
     * the id under "HelpId", request code 0 and no transition animation.
     */
    static void GetHelpId(int id)
    {
        CFxFileBrowser mainWindow = CFxApplication.GetApplication().GetBrowser();
        Intent intent = new Intent(mainWindow, CFxHelpActivity.class);
        intent.putExtra("HelpId", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mainWindow.startActivityForResult(intent, 0);
    }

    /**
     * Only paths that start with the directory from CFxAresKudoConnection.GetCacheDirForUser() are
     * passed to the connection's lookup; any other path gives false with no lookup.
     */
    public static boolean LookupCloudFile(String strPath)
    {
        if (strPath.startsWith(CFxAresKudoConnection.GetCacheDirForUser()))
        {
            CFxAresKudoConnection browser = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            return browser.LookupCloudFile(strPath);
        }

        return false;
    }

    /**
     * Puts plain text on the system clipboard under the label "Copied Text", replacing the current
     * primary clip; the active document is used only to reach the clipboard service.
     */
    public static void CopyToClipboard(String strContent)
    {
        CFxDocumentActivity docContext = CFxApplication.GetApplication().GetActiveDocument();
        ClipboardManager clipboard = (ClipboardManager)docContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", strContent);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Clears any earlier scanner result first, so the value returned at the end belongs to this
     * call. From API level M on, a missing camera permission is requested at run time: a listener
     * is registered for request code 2, the same code passed to requestPermissions, and a refusal
     * returns "" without starting the scanner. Otherwise CFxBarCodeScanner starts with request
     * code 13401, the message loop is suspended, and the stored scanner result is returned.
     */
    public static String ScanBarCode()
    {
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        activity.clearScannerResult();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if((ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
            {
                final WaitObject waiter = new WaitObject();
                // The flag lives in a field of this local class because the anonymous listener can
                // only capture final locals, while a field of a final object can still be written.
                class Permission { boolean accepted = false;};
                final Permission permission = new Permission();
                activity.setOnPermissionResultListener(2, new CFxDocumentActivity.OnPermissionResultListener(){

                    @Override
                    public void onPermissionResult(boolean accepted)
                    {
                       permission.accepted = accepted;
                       waiter.resume();
                    }
                });
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.CAMERA;
                ActivityCompat.requestPermissions(activity,permissions, 2);
                // suspend is paired with the listener's resume, and permission.accepted is read
                // only after suspend returns.
                waiter.suspend();
                if(permission.accepted)
                    activity.startActivityForResult(new Intent(activity, CFxBarCodeScanner.class), 13401);
                else
                    return "";
            }
            else
                activity.startActivityForResult(new Intent(activity, CFxBarCodeScanner.class), 13401);

        }
        else
            activity.startActivityForResult(new Intent(activity, CFxBarCodeScanner.class), 13401);
        // Every branch that starts the scanner reaches this point; the result is read only once
        // Suspend returns.
        CFxApplication.GetApplication().GetMessageLoop().Suspend();
        return activity.GetScannerResult();
    }

    /**
     * Both voice-note methods only forward to UserIO with their arguments unchanged.
     */
    public static byte [] GetVoicenote (int[] sizeContainer, String[] strNameContainer)
    {
        return CFxApplication.GetApplication().GetUserIO().GetVoicenote(sizeContainer, strNameContainer);
    }

    public static void SetVoicenote (byte [] data, String strName)
    {
        CFxApplication.GetApplication().GetUserIO().SetVoicenote(data, strName);
    }

    /**
     * Opens CFxPictureView with the extras "image_path", "title" and "desc", where strTime is what
     * goes under "title"; the message loop is then suspended, as after starting the barcode
     * scanner.
     */
    public static void ShowPictureNote (String strFullPath, String strDesc, String strTime)
    {
        CFxDocumentActivity docContext = CFxApplication.GetApplication().GetActiveDocument();
        Intent intent = new Intent(docContext, CFxPictureView.class);
        intent.putExtra ("image_path", strFullPath);
        intent.putExtra ("title", strTime);
        intent.putExtra ("desc", strDesc);
        docContext.startActivity(intent);
        CFxApplication.GetApplication().GetMessageLoop().Suspend();
    }

    /**
     * Posts the button state to the active document on the UI thread; MessageLoop calls this with
     * 0 before entering its loop.
     */
    public static void UpdateActionBar(final int iButtonState)
    {
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                document.UpdateActionBar(iButtonState);
            }
        });
    }

    /**
     * Only stores the view; nothing appears until SetCustomAppBarVisibility(true) installs it.
     */
    public static void SetCustomAppBar(View custom)
    {
        widget = custom;
    }

    /**
     * Does nothing without an active document, or, on the UI thread, without an action bar.
     * Showing hides the home and title items, installs widget at full size, saves the Toolbar's
     * start inset and right padding once, and zeroes them. Hiding restores those saved values,
     * removes the custom view, re-enables home and lets the document adapt the bar. Both paths end
     * by invalidating the options menu.
     */
    public static void SetCustomAppBarVisibility(final boolean bVisibility)
    {
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document == null)
            return;

        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ActionBar actionBar = document.getSupportActionBar();
                if(actionBar == null)
                    return;
                if(bVisibility)
                {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);

                    actionBar.setCustomView(widget,
                            new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                    ActionBar.LayoutParams.MATCH_PARENT));
                    Toolbar parent = (Toolbar)widget.getParent();
                    // Saved only on the first show: once zeroed, a later show would read 0 and
                    // hide would restore 0 instead of the originals, e.g. 16 and 8.
                    if(contentInsetLeft == -1 && paddingRight == -1)
                    {
                        contentInsetLeft = parent.getContentInsetStart();
                        paddingRight = parent.getPaddingRight();
                    }
                    parent.setPadding(0,0,0,0);
                    parent.setContentInsetsAbsolute(0,0);
                }
                else
                {
                    // With no custom view installed, hiding returns early and the options menu is
                    // not invalidated.
                    if(actionBar.getCustomView() == null)
                        return;
                    Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
                    // Only the right padding comes back from the saved value, while left, top and
                    // bottom padding become 0; the start inset returns to its saved value.
                    parent.setPadding(0,0,paddingRight,0);
                    parent.setContentInsetsAbsolute(contentInsetLeft,0);
                    actionBar.setCustomView(null);

                    actionBar.setDisplayHomeAsUpEnabled(true);

                    actionBar.setDisplayShowCustomEnabled(false);

                    document.adaptActionBar();
                }
                document.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Three cases: not expired gives true; expired with the feature_enable_iap resource equal to 1
     * calls GetBilling and also gives true; expired otherwise gives false.
     */
    public static boolean IsFullVersion()
    {
        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        CFxApplication application = CFxApplication.GetApplication();
        int iapEnable = application.getResources().getInteger(R.integer.feature_enable_iap);
        boolean bFullVersion = !utils.isExpired();
        if(bFullVersion == false && iapEnable == 1)
        {
            utils.GetBilling();
            return true;
        }
        return bFullVersion;
    }

    /**
     * Monthly export allowance, kept as strings in the package's ".LICENSE" preferences. With no
     * saved date, yearLast and monthLast stay -1, below any real year, so the first call resets; a
     * saved date from an earlier month or year also resets, writing today's date and a count of
     * "20". Within the same month the stored count is returned, e.g. "7" gives 7. A saved date
     * that fails to parse returns 0 without resetting.
     */
    public static int GetExports()
    {
        final String EXPORT_KEY = "touch_exports";
        final String EXPORT_DATE_KEY = "touch_exports_last_date";

        // Dates are saved in this pattern but compared only by year and month, so the day never
        // affects a reset.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(
                CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        String strLastSavedDate = pref.getString(EXPORT_DATE_KEY, "");

        Date lastExportDate = null;
        int monthLast = -1, yearLast = -1;

        if (strLastSavedDate.isEmpty() == false)
        {
            try
            {
                lastExportDate = sdf.parse(strLastSavedDate);
                Calendar c = Calendar.getInstance();
                c.setTime(lastExportDate);
                yearLast = c.get(Calendar.YEAR);
                monthLast = c.get(Calendar.MONTH);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return 0;
            }
        }

        //reset export count and date when a new month has begun
        Calendar cNow = Calendar.getInstance();
        int yearCurrent = cNow.get(Calendar.YEAR);
        int monthCurrent = cNow.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based on both sides, so comparing them directly is consistent; a
        // saved month later than the current one, or a later year, does not reset.
        if (yearLast < yearCurrent || (yearLast == yearCurrent && monthLast < monthCurrent))
        {
            Date nowDate = cNow.getTime();
            String strNow = sdf.format(nowDate);

            SharedPreferences.Editor exportEditor = pref.edit();
            exportEditor.putString(EXPORT_DATE_KEY, strNow);
            exportEditor.putString(EXPORT_KEY, "20");

            // commit writes synchronously, so the read on the next line sees the reset count.
            exportEditor.commit();
        }
        return Integer.parseInt(pref.getString(EXPORT_KEY, "0"));
    }

    /**
     * Reads the count through GetExports, which may first reset a new month to 20, then stores one
     * less, so from 20 the stored value becomes "19". At 0 it writes nothing, so the count never
     * goes negative. The key written here must stay equal to EXPORT_KEY in GetExports.
     */
    public static void DecrementExports()
    {
        int exportCount = GetExports();
        if (exportCount == 0)
            return;
        String strExports = String.valueOf(--exportCount);

        SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(
                CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);

        SharedPreferences.Editor exportEditor = pref.edit();
        exportEditor.putString("touch_exports", strExports);
        exportEditor.commit();
    }

    /**
     * Invalidates the active document's GL window on the calling thread, then posts a regen event
     * to the message queue; it needs an active document. queue.new CFxRegenEvent() creates an
     * inner-class instance bound to that queue.
     */
    public static void UpdateGL()
    {
        CFxApplication.GetApplication().GetActiveDocument().GetOverallWindowGL().Invalidate();
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRegenEvent());
    }

    /**
     * Both input-bar installers hand the view to the active document on the UI thread.
     */
    public static void InstallTopInputBar(final View bar)
    {
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.InstallTopInputBar(bar);
            }
        });
    }

    public static void InstallBottomInputBar(final View bar)
    {
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.InstallBottomInputBar(bar);
            }
        });
    }

    /**
     * Unlike UpdateGL, this posts the regen event from the UI thread, does not invalidate the GL
     * window, and does nothing when no document is active.
     */
    public static void RefreshView()
    {
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if(activity != null)
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                    queue.PostMessage(queue.new CFxRegenEvent());
                }
            });
    }

    /**
     * Forwards the UID on the UI thread, and only while a document is active.
     */
    public static void OnActionBarActivated(final String sUID)
    {
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document != null)
        {
            document.runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    document.OnActionBarActivated(sUID);
                }
            });
        }
    }

    /**
     * Runs on the active document, or on the file browser when none is open. A non-empty
     * feature_feedback_mail resource sends mail to support. Failing that, when the
     * feature_intercom resource is 1, the Intercom messenger opens only if the Touch preferences
     * allow data collection, and an information dialog appears instead when they do not. Otherwise
     * a web view opens feature_feedback_url with the feedback title.
     */
    public static void ShowFeedback()
    {
        Activity activity = CFxApplication.GetApplication().GetActiveDocument() != null ?
                CFxApplication.GetApplication().GetActiveDocument() : CFxApplication.GetApplication().GetBrowser();

        final Activity finalActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(!CFxApplication.GetApplication().getResources().getString(R.string.feature_feedback_mail).isEmpty())
                    CFxFileBrowser.sendMailToSupport(finalActivity);
                else
                {
                    String strAddr = CFxApplication.GetApplication().getResources().getString(R.string.feature_feedback_url);
                    if(CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_intercom) == 1)
                    {
                        if(!CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity);
                            builder.setTitle(CFxApplication.GetApplication().getResources().getString(R.string.title_information));
                            builder.setMessage(Html.fromHtml(CFxApplication.GetApplication().getResources().getString(R.string.feature_disabled)));
                            builder.setPositiveButton(CFxApplication.GetApplication().getResources().getString(R.string.ok), null);
                            builder.setOnCancelListener(null);
                            builder.create().show();
                        }
                        else
                            Intercom.client().displayMessenger();
                    }
                    else
                    {
                        Intent intent = new Intent(finalActivity, CFxWebViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); //prepare the intent with class to be invoked
                        intent.putExtra("url", strAddr); //put data

                        intent.putExtra("title", CFxApplication.GetApplication().getResources().getString(R.string.feedback));
                        finalActivity.startActivity(intent); //invoke activity
                    }
                }
            }
        });
    }

    /**
     * Uses the same host choice as ShowFeedback and shows the About dialog fragment from the UI
     * thread under the tag "Dialog".
     */
    public static void ShowAbout()
    {
        Activity activity = CFxApplication.GetApplication().GetActiveDocument() != null ?
                CFxApplication.GetApplication().GetActiveDocument() : CFxApplication.GetApplication().GetBrowser();

        final Activity finalActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                DialogFragment dialog = new CFxDlgAbout();
                dialog.show(finalActivity.getFragmentManager(), "Dialog");
            }
        });
    }

    public static String[] GetUnresolvedFonts ()
    {
        CFxApplication app = CFxApplication.GetApplication();
        SharedPreferences p = app.getSharedPreferences(app.GetPackageName() + ".FONTS", Context.MODE_PRIVATE);
        // The keys are stored as a string set in the ".FONTS" preferences file, each value under
        // its key's name, so that the values read back pair up with the keys. An absent entry gives
        // an empty array.
        Set<String> keys = p.getStringSet("font_substitution_keys", new ArraySet<String>());
        // toArray fills the presized array in the set's iteration order, and
        // GetUnresolvedUserSubstituted pairs its values with keys by that order.
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Values are looked up for the keys in the order GetUnresolvedFonts returns them, so values[i]
     * belongs to keys[i]; a key with no stored value gives "".
     */
    public static String[] GetUnresolvedUserSubstituted ()
    {
        CFxApplication app = CFxApplication.GetApplication();
        SharedPreferences p = app.getSharedPreferences(app.GetPackageName() + ".FONTS", Context.MODE_PRIVATE);
        String[] keys = GetUnresolvedFonts();
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = p.getString("font_substitution_value_" + keys[i], "");
        return values;
    }

    /**
     * Replaces the stored key set. A repeated key appears once in the set but is written twice in
     * the loop, so its last value wins. Pairs are written only up to the shorter array, so a key
     * without a new value reads back whatever was stored for it before, or "". Values of keys
     * dropped from the set stay in the file but are no longer read.
     */
    public static void SetUnresolvedFontsSubstitution (String[] keys, String[] values)
    {
        CFxApplication app = CFxApplication.GetApplication();

        Set<String> k = new ArraySet<String>();
        Collections.addAll(k, keys);

        // commit writes synchronously, so the next read sees the keys and their values.
        SharedPreferences.Editor p = app.getSharedPreferences(app.GetPackageName() + ".FONTS", Context.MODE_PRIVATE).edit();
        p.putStringSet("font_substitution_keys", k);
        for (int i = 0; i < keys.length && i < values.length; i++)
            p.putString("font_substitution_value_" + keys[i], values[i]);
        p.commit();
    }
}

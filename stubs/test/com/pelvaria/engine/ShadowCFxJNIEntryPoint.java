/*
 * Robolectric routes each listed native of CFxJNIEntryPoint to one of these static methods.
 * Start-up, plugin, application, drafting-parameter and profile calls write a journal entry
 * through CadCore.Record before handing the same arguments to CadCore, so the entry comes ahead of
 * anything the call itself records. Command, selection, path, DIESEL and touch-mode queries go
 * straight to CadCore, DocumentCommands or Diesel without a journal entry. Cloud commenting, pinch
 * and selection start are only journalled, and OnSize, OnMouseEvent and OnGesturePinch always
 * return true.
 */
package com.pelvaria.engine;

import com.pelvaria.ares.CFxJNIEntryPoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native CAD core: the natives of CFxJNIEntryPoint. Start-up, commands, layers,
 * preferences and the journal live in CadCore; the view and input calls are journalled and draw
 * nothing.
 */
@Implements(CFxJNIEntryPoint.class)
public class ShadowCFxJNIEntryPoint
{
    // ---- start-up ----

    @Implementation
    protected static boolean OnApplicationStarted(String strFullAppLocation, String strApplicationSettingsLocation, String strAppLanguage,
                                                  String strAppVersionName, String strUserName, String strDeviceHardwareId)
    {
        CadCore.Record("OnApplicationStarted", strFullAppLocation, strApplicationSettingsLocation, strAppLanguage,
                strAppVersionName, strUserName, strDeviceHardwareId);
        return CadCore.OnApplicationStarted(strFullAppLocation, strApplicationSettingsLocation, strAppLanguage,
                strAppVersionName, strUserName, strDeviceHardwareId);
    }

    @Implementation
    protected static long GetPreferences()
    {
        return CadCore.PREFERENCES_HANDLE;
    }

    @Implementation
    protected static String[] GetCommandList()
    {
        return CadCore.GetCommandList();
    }

    @Implementation
    protected static void LoadPlugin(String path)
    {
        CadCore.Record("LoadPlugin", path);
        CadCore.LoadPlugin(path);
    }

    @Implementation
    protected static void loadApplication(String path)
    {
        CadCore.Record("loadApplication", path);
        CadCore.LoadApplication(path);
    }

    @Implementation
    protected static void ApplyDraftingParameters(int ltype, int lweight, int euid, int colIdx, int red_green_blue)
    {
        // The app passes aperture, pick box, grip size, dynamic snap size and loupe size.
        CadCore.Record("ApplyDraftingParameters", ltype, lweight, euid, colIdx, red_green_blue);
        CadCore.ApplyDraftingParameters(ltype, lweight, euid, colIdx, red_green_blue);
    }

    @Implementation
    protected static void ProfileSave()
    {
        CadCore.Record("ProfileSave");
        CadCore.ProfileSave();
    }

    @Implementation
    protected static void StartCloudCommenting(String p0, String p1, String p2, String p3)
    {
        CadCore.Record("StartCloudCommenting", p0, p1, p2, p3);
    }

    @Implementation
    protected static void StopCloudCommenting()
    {
        CadCore.Record("StopCloudCommenting");
    }

    // ---- commands and drawing state ----

    @Implementation
    protected static boolean OnCommand(String command)
    {
        return CadCore.OnCommand(command);
    }

    @Implementation
    protected static boolean IsInsideCommand()
    {
        return CadCore.IsInsideCommand();
    }

    @Implementation
    protected static boolean isMainSelectionSetEmpty()
    {
        return DocumentCommands.IsSelectionEmpty();
    }

    @Implementation
    protected static String GetPickedPoints()
    {
        return DocumentCommands.GetPickedPoints();
    }

    @Implementation
    protected static boolean GetFinalPoint(double[] point)
    {
        return DocumentCommands.GetFinalPoint(point);
    }

    @Implementation
    protected static void SetInitialDirPath(int uiPathType, String strPath)
    {
        CadCore.SetInitialDirPath(uiPathType, strPath);
    }

    @Implementation
    protected static String GetInitialDirPath(int uiPathType)
    {
        return CadCore.GetInitialDirPath(uiPathType);
    }

    @Implementation
    protected static String ParseDIESEL(String strNonDiesel)
    {
        return Diesel.Evaluate(strNonDiesel);
    }

    @Implementation
    protected static void setDBMOD(int _orthomode)
    {
        // Despite the parameter's name this sets DBMOD (callers reset it to 0 after a cloud save).
        CadCore.SetDbMod(_orthomode);
    }

    @Implementation
    protected static void SetTouchMode(boolean bTouch)
    {
        CadCore.SetTouchMode(bTouch);
    }

    @Implementation
    protected static boolean GetTouchMode()
    {
        return CadCore.GetTouchMode();
    }

    // ---- view and input ----

    @Implementation
    protected static boolean OnSize(int _width, int _height)
    {
        CadCore.Record("OnSize", _width, _height);
        return true;
    }

    /** The app passes type, x, y, button, modifiers, dx, dy and scale in this order. */
    @Implementation
    protected static boolean OnMouseEvent(int _eventType, int _modifiers, int _button, int _x, int _y, int _globalX, int _globalY, double _wheelDelta)
    {
        CadCore.Record("OnMouseEvent", _eventType, _modifiers, _button, _x, _y, _globalX, _globalY, _wheelDelta);
        DocumentCommands.OnMouseEvent(_eventType, _modifiers, _button);
        return true;
    }

    @Implementation
    protected static boolean OnGesturePinch(int _state, float _totalScaleFactor, float _recentScaleFactor, float _centerX, float _centerY, boolean _angleFixed)
    {
        CadCore.Record("OnGesturePinch", _state, _totalScaleFactor, _recentScaleFactor, _centerX, _centerY, _angleFixed);
        return true;
    }

    @Implementation
    protected static void StartSelection(int x, int y, boolean keepPrevious)
    {
        CadCore.Record("StartSelection", x, y, keepPrevious);
    }

    @Implementation
    protected static boolean EmitSingleClickSelect(int XLog, int YLog, boolean bVertex)
    {
        CadCore.Record("EmitSingleClickSelect", XLog, YLog, bVertex);
        return DocumentCommands.Select(XLog, YLog);   // the lines drawn in this session
    }
}

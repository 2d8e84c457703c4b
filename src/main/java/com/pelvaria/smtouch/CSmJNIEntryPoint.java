/*
 * Static entry points called from native code forward to SmTouchUtils or, through GetInstance, to
 * SmLeicaInterface, which runs its one-time setup first; OnDistanceReceived carries measured
 * distances back.
 */
package com.pelvaria.smtouch;

public class CSmJNIEntryPoint
{
    public static String GetAppVersionTouch()
    {
        return SmTouchUtils.GetAppVersionTouch();
    }

    public static double GetEfficentScreenWidth()
    {
        return SmTouchUtils.GetEfficentScreenWidth();
    }
    public static void OpenLayoutTool() {
        SmTouchUtils.OpenLayoutTool();
    }

    public static void ShowSearchDistoDlg(){
        SmLeicaInterface.GetInstance().ShowSearchDistoDlg();
    }

    public static void Measure(){
        SmLeicaInterface.GetInstance().Measure();
    }


    // From Java to C++
    public static native void OnDistanceReceived(double distance);
}

package com.pelvaria.swig;

/**
 * The native side of the SWIG proxies in this package: each method takes the C++ object's handle
 * (cPtr) and reaches the native core, which holds the values.
 */
public class CFxSwigJNI
{
    public final static native long CFxPreferences_Touch(long cPtr);
    public final static native long CFxPreferences_User(long cPtr);
    public final static native long CFxPreferences_Display(long cPtr);

    public final static native boolean CFxPreferencesTouch_GetShowQuicktourOnStartup(long cPtr);
    public final static native void CFxPreferencesTouch_SetShowQuicktourOnStartup(long cPtr, boolean bShow);
    public final static native boolean CFxPreferencesTouch_GetCollectData(long cPtr);
    public final static native void CFxPreferencesTouch_SetCollectData(long cPtr, boolean bCollect);
    public final static native int CFxPreferencesTouch_GetImageResolution(long cPtr);
    public final static native void CFxPreferencesTouch_SetImageResolution(long cPtr, int iWidth);
    public final static native boolean CFxPreferencesTouch_GetSelectImageFileSizeManually(long cPtr);
    public final static native void CFxPreferencesTouch_SetSelectImageFileSizeManually(long cPtr, boolean bManually);

    public final static native boolean CFxPreferencesUser_GetLeftHandedMode(long cPtr);

    public final static native int CFxPreferencesDisplay_GetLoupeSize(long cPtr);
}

/*
 * Forwards each getter and setter, with the stored handle, to a CFxSwigJNI native method, so the
 * touch preferences are read from and written to the native core.
 */
package com.pelvaria.swig;

/**
 * SWIG proxy of the touch part of the native core's preferences.
 */
public class CFxPreferencesTouch
{
    /**
     * Handle of the native touch-preferences object from CFxPreferences.Touch(); it is set only in
     * the constructor.
     */
    private transient long swigCPtr;

    public CFxPreferencesTouch(long cPtr)
    {
        swigCPtr = cPtr;
    }

    public boolean GetShowQuicktourOnStartup()
    {
        return CFxSwigJNI.CFxPreferencesTouch_GetShowQuicktourOnStartup(swigCPtr);
    }

    /**
     * Setters write straight to the native core; no value is cached on the Java side.
     */
    public void SetShowQuicktourOnStartup(boolean bShow)
    {
        CFxSwigJNI.CFxPreferencesTouch_SetShowQuicktourOnStartup(swigCPtr, bShow);
    }

    public boolean GetCollectData()
    {
        return CFxSwigJNI.CFxPreferencesTouch_GetCollectData(swigCPtr);
    }

    public void SetCollectData(boolean bCollect)
    {
        CFxSwigJNI.CFxPreferencesTouch_SetCollectData(swigCPtr, bCollect);
    }

    /**
     * Width in pixels that inserted images are scaled to; -1 keeps the original size.
     */
    public int GetImageResolution()
    {
        return CFxSwigJNI.CFxPreferencesTouch_GetImageResolution(swigCPtr);
    }

    /**
     * iWidth is a width in pixels, or -1 to keep inserted images at their original size.
     */
    public void SetImageResolution(int iWidth)
    {
        CFxSwigJNI.CFxPreferencesTouch_SetImageResolution(swigCPtr, iWidth);
    }

    public boolean GetSelectImageFileSizeManually()
    {
        return CFxSwigJNI.CFxPreferencesTouch_GetSelectImageFileSizeManually(swigCPtr);
    }

    public void SetSelectImageFileSizeManually(boolean bManually)
    {
        CFxSwigJNI.CFxPreferencesTouch_SetSelectImageFileSizeManually(swigCPtr, bManually);
    }
}

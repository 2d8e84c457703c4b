package com.pelvaria.swig;

/**
 * SWIG proxy of the display part of the native core's preferences.
 */
public class CFxPreferencesDisplay
{
    private transient long swigCPtr;

    public CFxPreferencesDisplay(long cPtr)
    {
        swigCPtr = cPtr;
    }

    /**
     * Radius of the screen loupe in pixels.
     */
    public int GetLoupeSize()
    {
        return CFxSwigJNI.CFxPreferencesDisplay_GetLoupeSize(swigCPtr);
    }
}

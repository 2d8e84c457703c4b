package com.pelvaria.swig;

/**
 * SWIG proxy of the display part of the native core's preferences.
 */
public class CFxPreferencesDisplay
{
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    public CFxPreferencesDisplay(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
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

package com.pelvaria.swig;

/**
 * SWIG proxy of the user part of the native core's preferences.
 */
public class CFxPreferencesUser
{
    private transient long swigCPtr;

    public CFxPreferencesUser(long cPtr)
    {
        swigCPtr = cPtr;
    }

    public boolean GetLeftHandedMode()
    {
        return CFxSwigJNI.CFxPreferencesUser_GetLeftHandedMode(swigCPtr);
    }
}

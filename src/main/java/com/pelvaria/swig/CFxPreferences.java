package com.pelvaria.swig;

/**
 * SWIG proxy of the native core's preferences (handle from CFxJNIEntryPoint.GetPreferences()).
 * The values live in the core; the parts are proxies over the same object.
 */
public class CFxPreferences
{
    private transient long swigCPtr;

    public CFxPreferences(long cPtr, boolean cMemoryOwn)
    {
        swigCPtr = cPtr;
    }

    public CFxPreferencesTouch Touch()
    {
        return new CFxPreferencesTouch(CFxSwigJNI.CFxPreferences_Touch(swigCPtr));
    }

    public CFxPreferencesUser User()
    {
        return new CFxPreferencesUser(CFxSwigJNI.CFxPreferences_User(swigCPtr));
    }

    public CFxPreferencesDisplay Display()
    {
        return new CFxPreferencesDisplay(CFxSwigJNI.CFxPreferences_Display(swigCPtr));
    }
}

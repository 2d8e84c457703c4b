/*
 * Every method ignores cPtr. The three part accessors return CadCore's fixed handles, and each
 * getter or setter reads or writes the CadCore preference whose key is the part and the property
 * joined by a dot, such as "Touch.CollectData".
 */
package com.pelvaria.engine;

import com.pelvaria.swig.CFxSwigJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native CAD core: the SWIG natives behind com.pelvaria.swig's preference proxies.
 * There is one preferences object (CadCore keeps its values); its parts have fixed handles. The
 * setters are those a proxy's SetX would reach (CFxPreferencesTouch_SetX).
 */
@Implements(CFxSwigJNI.class)
public class ShadowCFxSwigJNI
{
    @Implementation
    protected static long CFxPreferences_Touch(long cPtr)
    {
        return CadCore.PREFERENCES_TOUCH_HANDLE;
    }

    @Implementation
    protected static long CFxPreferences_User(long cPtr)
    {
        return CadCore.PREFERENCES_USER_HANDLE;
    }

    @Implementation
    protected static long CFxPreferences_Display(long cPtr)
    {
        return CadCore.PREFERENCES_DISPLAY_HANDLE;
    }

    // ---- touch ----

    @Implementation
    protected static boolean CFxPreferencesTouch_GetShowQuicktourOnStartup(long cPtr)
    {
        return CadCore.GetPreferenceBool("Touch.ShowQuicktourOnStartup");
    }

    @Implementation
    protected static void CFxPreferencesTouch_SetShowQuicktourOnStartup(long cPtr, boolean bShow)
    {
        CadCore.SetPreference("Touch.ShowQuicktourOnStartup", bShow);
    }

    @Implementation
    protected static boolean CFxPreferencesTouch_GetCollectData(long cPtr)
    {
        return CadCore.GetPreferenceBool("Touch.CollectData");
    }

    @Implementation
    protected static void CFxPreferencesTouch_SetCollectData(long cPtr, boolean bCollect)
    {
        CadCore.SetPreference("Touch.CollectData", bCollect);
    }

    @Implementation
    protected static int CFxPreferencesTouch_GetImageResolution(long cPtr)
    {
        return CadCore.GetPreferenceInt("Touch.ImageResolution");
    }

    @Implementation
    protected static void CFxPreferencesTouch_SetImageResolution(long cPtr, int iWidth)
    {
        CadCore.SetPreference("Touch.ImageResolution", iWidth);
    }

    @Implementation
    protected static boolean CFxPreferencesTouch_GetSelectImageFileSizeManually(long cPtr)
    {
        return CadCore.GetPreferenceBool("Touch.SelectImageFileSizeManually");
    }

    @Implementation
    protected static void CFxPreferencesTouch_SetSelectImageFileSizeManually(long cPtr, boolean bManually)
    {
        CadCore.SetPreference("Touch.SelectImageFileSizeManually", bManually);
    }

    // ---- user ----

    @Implementation
    protected static boolean CFxPreferencesUser_GetLeftHandedMode(long cPtr)
    {
        return CadCore.GetPreferenceBool("User.LeftHandedMode");
    }

    // ---- display ----

    @Implementation
    protected static int CFxPreferencesDisplay_GetLoupeSize(long cPtr)
    {
        return CadCore.GetPreferenceInt("Display.LoupeSize");
    }
}

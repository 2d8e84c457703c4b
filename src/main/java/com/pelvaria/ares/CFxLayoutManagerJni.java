package com.pelvaria.ares;

/**
 * Java side of the core's layout (sheet) manager: the model and the paper sheets of the active
 * drawing. Tab order 0 is the model.
 */
public class CFxLayoutManagerJni
{
    // the following methods shall be implemented on C++ side
    public static native int getCount();
    public static native String getActive();
    public static native String getName(final int iLayoutId);
    public static native int getTabOrder(final String sName);
}

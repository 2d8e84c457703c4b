package com.pelvaria.engine;

import com.pelvaria.ares.CFxLayoutManagerJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native CAD core: the sheet (layout) queries of CFxLayoutManagerJni, answered
 * from the open drawing's sheets in CadCore ("Model" has tab order 0, then "Layout1").
 */
@Implements(CFxLayoutManagerJni.class)
public class ShadowCFxLayoutManagerJni
{
    @Implementation
    protected static int getCount()
    {
        return CadCore.GetSheetCount();
    }

    @Implementation
    protected static String getName(final int iLayoutId)
    {
        return CadCore.GetSheetName(iLayoutId);
    }

    @Implementation
    protected static String getActive()
    {
        return CadCore.GetActiveSheet();
    }

    @Implementation
    protected static int getTabOrder(final String sName)
    {
        return CadCore.GetSheetTabOrder(sName);
    }
}

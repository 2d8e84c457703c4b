/*
 * Bridges the layer tool to native code: native methods report the layer count, names, on and
 * frozen states and the active layer name, and a long value is stored for the native side through
 * SetThis and GetThis. Invalidate updates one row of the visible layer list. It finds the ListView
 * through the application's active document, rewrites the item at the given index with fresh
 * toggle commands and icons, and posts a rebind of only that row to the UI thread.
 * CFxListTool.GetLayersMenuContent reads the instance getters to build the same kind of items that
 * Invalidate later patches.
 */
package com.pelvaria.ares;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class CFxLayerManagerJni
{

    /**
     * Holds the value given to SetThis and returned by GetThis; it is 0 until SetThis is called.
     */
    private long m_iAddress = 0;     // will be used to pass pointer to native code

    void SetThis (final long iThis)
    {
        m_iAddress = iThis;
    }

    long GetThis ()
    {
        return m_iAddress;
    }

    // the following methods shall be implemented on C++ side
    public static native String getName(final int iLayerId);
    public static native int getCount();
    public static native boolean getState(final int iLayerId);
    public static native boolean getStateByName(final String sName);
    public static native boolean getFreezeStateByName(final String sName);

    /**
     * Invalidate the layertool's list
     * @param iIndex - the index of the item to invalidate
     * @param flags - flags of the layer (1 - on, 2 - frozen)
     * @param layerName - the name of the layer
     */
    public void Invalidate(int iIndex,int flags,String layerName)
    {
        final ListView list = (ListView) CFxApplication.GetApplication()
                .GetActiveDocument().GetRibbonBar().GetTools().GetLayerTool().GetChildView();

        // While the list is hidden or gone, the item at iIndex is not touched at all.
        if (list.getVisibility() != View.VISIBLE) {
            return;
        } //Cant Invalidate something thats not currently visible.

        ListAdapter oListAdapter = list.getAdapter();

        CFxListTool.CFxListAdapter finalAdapter = null;

        // A ListView with header views wraps its adapter, and CFxListTool adds a header, so the
        // CFxListAdapter has to be unwrapped before its items can be read.
        if (oListAdapter instanceof WrapperListAdapter)
        {
            finalAdapter = (CFxListTool.CFxListAdapter) ((WrapperListAdapter) oListAdapter).getWrappedAdapter();
        }
        else
        {
            finalAdapter = (CFxListTool.CFxListAdapter) oListAdapter;
        }
        if (finalAdapter == null) {
            return;
        }
        CFxMenuItemInfo item = finalAdapter.getItem(iIndex);
        // Bit 0 is the on state and bit 1 the frozen state. For example, flags 3 sets both
        // booleans, so the commands become _OFF and _THAW, each one toggling its state away from
        // its current value.
        boolean visibility = (flags & 1) != 0;
        boolean freezeFlag = (flags & 2) != 0;
        item.m_Command = "_-LAYER\n" + (visibility ? "_OFF\n" : "_ON\n") + '"' + layerName + '"' + "\n\n";
        item.m_IconId = visibility ? R.drawable.layer_on : R.drawable.layer_off;
        item.m_Command2 = "_-LAYER\n" + (freezeFlag ? "_THAW\n" : "_FREEZE\n") + '"' + layerName + '"' + "\n\n";
        item.m_IconId2 = freezeFlag ? R.drawable.layer_freeze : R.drawable.layer_unfrozen;


        // The Runnable needs an effectively final reference, and finalAdapter is assigned twice,
        // hence this copy.
        final CFxListTool.CFxListAdapter finalFinalAdapter = finalAdapter;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                int firstListItemPosition = list.getFirstVisiblePosition();

                // Maps the adapter index to an index among the currently laid-out children. For
                // example, iIndex 5 with first visible position 3 and one header gives 5 - 3 + 1 =
                // 3.
                int position_in_adapter = iIndex - firstListItemPosition + list.getHeaderViewsCount();

                View childView = list.getChildAt(position_in_adapter);
                // Passing the existing child as the convert view rebinds that row's buttons and
                // label in place instead of refreshing the whole list. If the row is off-screen,
                // getChildAt gives null and getView builds a detached row.
                finalFinalAdapter.getView(iIndex, childView, list);

            }

        });


    }


    public native void Init();

    public native void Destroy();

    public native void Populate();

    public void Rebuild()
    {

    }

    public native int GetCount();

    public native String GetName(int _i);

    public native boolean GetState(int _i);

    public native boolean GetFreezeState(int _i);

    public native String GetActiveName();
}

package com.pelvaria.engine;

import com.pelvaria.ares.CFxLayerManagerJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native CAD core: the layer manager's natives. The layers are the open drawing's
 * in CadCore (index = the order of GetName). Init makes the core's peer for this Java object
 * (SetThis, as the core does) and keeps the object, so that layer commands can call its
 * Invalidate; Destroy drops it.
 */
@Implements(CFxLayerManagerJni.class)
public class ShadowCFxLayerManagerJni
{
    @RealObject
    private CFxLayerManagerJni m_Real;

    // ---- static queries ----

    @Implementation
    protected static String getName(final int iLayerId)
    {
        return CadCore.GetLayerName(iLayerId);
    }

    @Implementation
    protected static int getCount()
    {
        return CadCore.GetLayerCount();
    }

    @Implementation
    protected static boolean getState(final int iLayerId)
    {
        return CadCore.GetLayerState(iLayerId);
    }

    @Implementation
    protected static boolean getStateByName(final String sName)
    {
        return CadCore.GetLayerState(CadCore.GetLayerIndex(sName));
    }

    @Implementation
    protected static boolean getFreezeStateByName(final String sName)
    {
        return CadCore.GetLayerFrozen(CadCore.GetLayerIndex(sName));
    }

    // ---- the peer ----

    @Implementation
    protected void Init()
    {
        CadCore.Record("CFxLayerManagerJni.Init");
        CadCore.CallMethod(m_Real, "SetThis", new Class<?>[] { long.class }, CadCore.NewAddress());
        CadCore.AddLayerManager(m_Real);
    }

    @Implementation
    protected void Destroy()
    {
        CadCore.Record("CFxLayerManagerJni.Destroy");
        CadCore.RemoveLayerManager(m_Real);
        CadCore.CallMethod(m_Real, "SetThis", new Class<?>[] { long.class }, 0L);
    }

    @Implementation
    protected void Populate()
    {
        // The layers are read straight from the drawing; there is no list to fill.
    }

    @Implementation
    protected int GetCount()
    {
        return CadCore.GetLayerCount();
    }

    @Implementation
    protected String GetName(int _i)
    {
        return CadCore.GetLayerName(_i);
    }

    @Implementation
    protected boolean GetState(int _i)
    {
        return CadCore.GetLayerState(_i);
    }

    @Implementation
    protected boolean GetFreezeState(int _i)
    {
        return CadCore.GetLayerFrozen(_i);
    }

    @Implementation
    protected String GetActiveName()
    {
        return CadCore.GetCurrentLayer();
    }
}

package com.pelvaria.engine;

import com.pelvaria.ares.CFxLayerManagerJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native CAD core: the layer manager's natives. The layers are the open drawing's
 * in CadCore (index = the order of GetName). Init makes the core's peer for this Java object
 * (SetThis, as the core does) and keeps the object, so that layer commands can call its
 * Invalidate.
 */
@Implements(CFxLayerManagerJni.class)
public class ShadowCFxLayerManagerJni
{
    @RealObject
    private CFxLayerManagerJni m_Real;

    // ---- the peer ----

    @Implementation
    protected void Init()
    {
        CadCore.Record("CFxLayerManagerJni.Init");
        CadCore.CallMethod(m_Real, "SetThis", new Class<?>[] { long.class }, CadCore.NewAddress());
        CadCore.AddLayerManager(m_Real);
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

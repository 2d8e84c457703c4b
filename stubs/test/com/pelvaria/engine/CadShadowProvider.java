package com.pelvaria.engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the native CAD core: puts the core's state (CadCore) back to a fresh start between
 * tests. Robolectric keeps a sandbox's static state from test to test and calls the @Resetter of
 * its own shadows only; it calls reset() of every ShadowProvider named in
 * META-INF/services/org.robolectric.internal.ShadowProvider, so this one calls
 * CadCore.Reset(). The shadows and instrumented packages themselves are named in
 * robolectric.properties, so it provides none.
 */
public class CadShadowProvider implements ShadowProvider
{
    @Override
    public void reset(ClassTracker classTracker)
    {
        CadCore.Reset();
    }

    @Override
    public String[] getProvidedPackageNames()
    {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows()
    {
        return Collections.emptyList();
    }
}

// Stand-in for the Fabric SDK (not served): Fabric.with has nothing to start in this process, and
// nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    private static Fabric m_Instance = null;

    private Fabric()
    {
    }

    public static synchronized Fabric with(Context context, Kit... kits)
    {
        if (m_Instance == null)
            m_Instance = new Fabric();
        return m_Instance;
    }
}

// Stand-in for the Fabric SDK (not served): Fabric.with has nothing to start in this process, and
// nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    private Fabric()
    {
    }

    public static Fabric with(Context context, Kit... kits)
    {
        return new Fabric();
    }
}

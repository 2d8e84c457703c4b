/*
 * Posts the GPS on and off commands to the core from the sample drawing and reads the calls the
 * app makes back into it. Whether a package with the Play services name is installed decides
 * whether init succeeds. With that package installed, fixes fed to the location manager reach the
 * core as latitude, longitude and bearing until de-init.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceGpsTest
{
    /** Without Google Play services the location client fails to connect: init says no, de-init is harmless. */
    @Test
    public void withoutPlayServicesInitFailsAndDeInitIsHarmless()
    {
        AppHost host = FromStart.toSampleDrawing();
        CadCore.PostBehindCheck("_GPS\n");
        host.settle();
        // With no such package installed, init reports false and a toast says that GPS is not
        // available.
        assertEquals("CFxGPS.initGPSModule false", CadCore.GetLastCall("CFxGPS.initGPSModule"));
        assertTrue(host.output().contains("[toast] GPS is not available."));

        CadCore.PostBehindCheck("_GPSOFF\n");
        host.settle();
        // De-init reports false here, as it does in the second test, so its result does not show
        // whether init had succeeded.
        assertEquals("CFxGPS.deInitGPSModule false", CadCore.GetLastCall("CFxGPS.deInitGPSModule"));
    }

    /** With Play services: init connects, the position comes as lat/lon/bearing, updates reach the core until de-init. */
    @Test
    public void withPlayServicesThePositionAndItsUpdatesReachTheCoreUntilDeInit()
    {
        AppHost host = FromStart.toSampleDrawing();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under this name is enough for the app to see Play services in this
        // test.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Set before _GPS; the core receives this fix both as the first position and as the first
        // update.
        shadowOf(locations).simulateLocation(Fix(47.25, 9.5, 90f, 1000));

        CadCore.PostBehindCheck("_GPS\n");
        host.settle();
        assertEquals("CFxGPS.initGPSModule true", CadCore.GetLastCall("CFxGPS.initGPSModule"));
        // The float bearing 90f is printed as 90.0 in the recorded array.
        assertEquals("CFxGPS.getGPSDataAsArray [47.25, 9.5, 90.0]", CadCore.GetLastCall("CFxGPS.getGPSDataAsArray"));
        assertEquals("CFxGPS.nativeOnUpdate [47.25, 9.5, 90.0]", CadCore.GetLastCall("CFxGPS.nativeOnUpdate"));

        shadowOf(locations).simulateLocation(Fix(47.5, 9.75, 180f, 20000));
        host.settle();
        assertEquals("CFxGPS.nativeOnUpdate [47.5, 9.75, 180.0]", CadCore.GetLastCall("CFxGPS.nativeOnUpdate"));

        CadCore.PostBehindCheck("_GPSOFF\n");
        host.settle();
        assertEquals("CFxGPS.deInitGPSModule false", CadCore.GetLastCall("CFxGPS.deInitGPSModule"));
        // The count is taken after de-init, and the next fix must not raise it.
        int updates = CadCore.GetCalls("CFxGPS.nativeOnUpdate").size();
        shadowOf(locations).simulateLocation(Fix(48.0, 10.0, 0f, 40000));
        host.settle();
        assertEquals(updates, CadCore.GetCalls("CFxGPS.nativeOnUpdate").size());
    }

    /**
     * Builds a GPS-provider fix; the tests give each fix a later time than the one before.
     */
    private static Location Fix(double lat, double lon, float bearing, long time)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setBearing(bearing);
        fix.setTime(time);
        return fix;
    }
}

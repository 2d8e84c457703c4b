package com.pelvaria.ares;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.engine.DeviceCommands;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceGpsTest
{
    /** Without Google Play services the location client fails to connect: init says no, de-init is harmless. */
    @Test
    public void withoutPlayServicesInitFailsAndDeInitIsHarmless()
    {
        AppHost host = FromStart.toSampleDrawing();
        DeviceCommands.PostBehindCheck("_GPS\n");
        host.settle();
        assertEquals("CFxGPS.initGPSModule false", CadCore.GetLastCall("CFxGPS.initGPSModule"));
        assertTrue(host.output().contains("[toast] GPS is not available."));

        DeviceCommands.PostBehindCheck("_GPSOFF\n");
        host.settle();
        assertEquals("CFxGPS.deInitGPSModule false", CadCore.GetLastCall("CFxGPS.deInitGPSModule"));
    }
}

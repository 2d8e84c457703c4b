package com.pelvaria.ares;

import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    @Test
    public void launchReachesTheSampleDrawing()
    {
        AppHost host = FromStart.toSampleDrawing();
        host.step("print");
        String out = host.output();
        assertTrue(out, out.contains("Sample"));
    }
}

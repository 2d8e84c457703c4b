/*
 * Reaches the file browser while the Kudo server runs but no licence grants Kudo, and checks that
 * the app leaves Kudo alone. It looks for a missing capability, a hidden Kudo button, only the
 * other clouds in the printed list, no linked account and no request to the server.
 */
package com.pelvaria.filebrowser;

import android.view.View;

import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxCapabilities;
import com.pelvaria.ares.R;
import com.pelvaria.host.AppHost;
import com.pelvaria.kudoserver.KudoServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KudoNoLicenceTest
{
    /** No licence grants the Kudo capability: the start list offers the other clouds and no Kudo. */
    @Test
    public void noValidLicenceAllowsKudoFromTheStart() throws Exception
    {
        KudoSteps.serve();
        AppHost host = FromStart.toBrowser();
        String out = host.step("print").output();
        assertFalse(CFxCapabilities.getInstance().HasCapability("arestouch.areskudo"));
        assertEquals(View.GONE, host.top().findViewById(R.id.btn_areskudo).getVisibility());
        assertTrue(out, out.contains("\"Dropbox\"") && out.contains("\"Google Drive\"") && !out.contains("Kudo"));
        assertFalse(CFxKudoAccountManager.hasLinkedAccount());
        // The server was started by KudoSteps.serve, so an empty log shows that reaching the
        // browser contacted it zero times.
        assertTrue(KudoServerStandIn.Requests().isEmpty());
    }
}

/*
 * Drives the account screen through the host from a session left in preferences. The first test
 * checks what the screen shows and the web page its button opens, then checks that logging out
 * clears the token, the stored licence, the granted capability and the browser's account button.
 * The second test sends a logout on the event bus and waits for the licensing error that its
 * listener receives.
 */
package com.pelvaria.ares;

import android.content.SharedPreferences;

import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;
import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LogoutEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account (ManageAccountActivity) of a user signed in by an earlier session: the licence
 * server's stand-in grants no sign-in, so the test starts from the login token that session left.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    @Test
    public void theAccountShowsSimpleModeOpensTheWebPageAndSignsOut()
    {
        SharedPreferences prefs = LicenceCheckTest.leaveEarlierSession();
        AppHost host = FromStart.toBrowser();
        host.step("tap My account");
        FromStart.expect(host, ManageAccountActivity.class);
        String out = host.step("print").output();
        assertTrue(out, out.contains("\"someone@example.com\"") && out.contains("\"Simple mode\"")
                && out.contains("\"\u221e days remaining\"") && out.contains("\"Log out\""));

        host.step("tap Manage account");
        FromStart.expect(host, CFxWebViewActivity.class);
        assertEquals("http://127.0.0.1:8472/account", host.top().getIntent().getStringExtra("url"));
        host.step("back");

        // The capability is granted just before logging out, so the check below proves that the
        // logout takes it away.
        CFxCapabilities.getInstance().AddCapability("arestouch.areskudo");
        host.step("tap Log out");
        FromStart.expect(host, CFxFileBrowser.class);
        assertNull(LicensingAndroidUtils.getInstance().getLoginToken());
        // The preferences from the earlier session must have lost their license key.
        assertFalse(prefs.contains("license"));
        assertFalse(CFxCapabilities.getInstance().HasCapability("arestouch.areskudo"));
        out = host.step("print").output();
        assertFalse("the account button is gone:\n" + out, out.contains("My account"));
    }

    @Test
    public void theServerRefusesAnUnbindWithANetworkError()
    {
        AppHost host = FromStart.toBrowser();
        final AtomicReference<String> answer = new AtomicReference<>();
        BusProvider.getInstance().post(new LogoutEvent("token-of-an-earlier-session", new LogoutCallback.OnLogoutListener()
        {
            @Override
            public void onResult(String errorMessage)
            {
                // A null error is turned into a word, so that any answer, success included, ends
                // the wait below.
                answer.set(errorMessage == null ? "unbound" : errorMessage);
            }
        }));
        // Waits up to 50 rounds of 100 ms; with no answer by then the value stays null and the
        // check below fails.
        FromStart.until(host, () -> answer.get() != null);
        // Compared with the app's own network error text, read from the top activity's resources.
        assertEquals(host.top().getString(R.string.licensing_network_error), answer.get());
    }
}

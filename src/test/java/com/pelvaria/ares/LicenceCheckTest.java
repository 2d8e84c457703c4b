package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The silent licence check (SilentLicenseCheckActivity through CFxLicenseInfo_Pelvaria) and the
 * silent login, against the licence server's stand-in, which refuses. This product (id_product 2)
 * checks nothing at start (CFxLicenseInfo_NoLicensing), so the test runs the app's own
 * CFxLicenseInfo_Pelvaria on the running browser, as CFxStartupActivity runs GetLicenseInfo().
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest
{
    /** What an earlier session may leave: a login token and a licence string that isn't signed. */
    static SharedPreferences leaveEarlierSession()
    {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        prefs.edit().putString("loginToken", "token-of-an-earlier-session")
                .putString("license", "not a signed license").putString("user", "someone@example.com").commit();
        return prefs;
    }

    static String runCheck(AppHost host, Activity from)
    {
        LicensingAndroidUtils.getInstance().unFinishLicensing();
        new CFxLicenseInfo_Pelvaria(CFxApplication.GetApplication()).CheckLicense(from, true);
        String out = "";
        for (int i = 0; i < 50 && !out.contains("finished SilentLicenseCheckActivity"); i++)
        {
            host.settle();
            out += host.output();
        }
        return out;
    }

    @Test
    public void aRefusedCheckClearsTheEarlierSessionAndLeavesFreeMode()
    {
        SharedPreferences prefs = leaveEarlierSession();
        AppHost host = FromStart.toBrowser();
        String out = runCheck(host, host.top());
        assertTrue(out, out.contains("started SilentLicenseCheckActivity"));
        FromStart.expect(host, CFxFileBrowser.class);
        LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
        assertNull(licensing.getLoginToken());
        assertFalse(prefs.contains("license"));
        assertTrue(licensing.isLicensingFinished());
        assertTrue(licensing.isExpired());
    }

    @Test
    public void withLaunchCredentialsARefusedSilentLoginClosesTheCheck()
    {
        AppHost host = FromStart.toBrowser();
        Activity browser = host.top();
        browser.getIntent().putExtra("email", "someone@example.com").putExtra("password", "secret");
        String out = runCheck(host, browser);
        assertTrue(out, out.contains("started SilentLoginActivity") && out.contains("finished SilentLoginActivity"));
        FromStart.expect(host, CFxFileBrowser.class);
        LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
        assertNull(licensing.getLoginToken());
        assertTrue(licensing.isExpired());
        // the silent login's refusal leaves the licensing step open: the caller decides
        assertFalse(licensing.isLicensingFinished());
    }
}

package com.pelvaria.ares;

import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign in (LoginActivity) against the licence server's stand-in, which knows no account. The
 * browser opens the sign-in screen from its account button; here, with in-app subscriptions on,
 * that button and the buy menu's "Log in" entry are offered to signed-in users only, so the test
 * opens the screen the way the button does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    static AppHost toLogin()
    {
        AppHost host = FromStart.toBrowser();
        host.launch(new Intent(host.top(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        FromStart.expect(host, LoginActivity.class);
        return host;
    }

    /** Runs the host until the shown windows hold text (the server answers on another thread). */
    static String waitFor(AppHost host, String text)
    {
        String out = "";
        for (int i = 0; i < 50 && !out.contains(text); i++)
        {
            host.settle();
            out = host.step("print").output();
        }
        assertTrue(out, out.contains(text));
        return out;
    }

    /** How many logins the sign-in screen has sent (its analytics event "Log In"). */
    static int logIns()
    {
        int n = 0;
        for (Object e : Answers.getInstance().getLoggedEvents())
            if (e.toString().equals("CustomEvent Licensing {User Action=Log In}"))
                n++;
        return n;
    }

    @Test
    public void aRefusedLoginIsShownAndGrantsNothing()
    {
        AppHost host = toLogin();
        host.step("type licensing_login_email someone@example.com")
            .step("type licensing_login_password secret")
            .step("tap Sign in");
        waitFor(host, "Incorrect e-mail address or password.");
        FromStart.expect(host, LoginActivity.class);
        LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
        assertNull(licensing.getLoginToken());
        assertTrue(licensing.isExpired());
    }

    @Test
    public void missingOrMalformedCredentialsAreRejectedBeforeAnyRequest()
    {
        AppHost host = toLogin();
        int logIns = logIns();
        host.step("type licensing_login_email ").step("type licensing_login_password secret").step("tap Sign in");
        waitFor(host, "Please enter your e-mail address.");
        host.step("tap OK");
        host.step("type licensing_login_email someone@example.com").step("type licensing_login_password ").step("tap Sign in");
        waitFor(host, "Please enter your password.");
        host.step("tap OK");
        host.step("type licensing_login_email someone.example.com").step("type licensing_login_password secret").step("tap Sign in");
        waitFor(host, "The e-mail address is not valid.");
        assertEquals("no login was sent", logIns, logIns());
    }

    @Test
    public void forgotPasswordTermsAndPrivacyOpenTheirPages()
    {
        AppHost host = toLogin();
        host.step("tap Forgot password?");
        FromStart.expect(host, CFxWebViewActivity.class);
        assertEquals("http://127.0.0.1:8472/password", host.top().getIntent().getStringExtra("url"));
        host.step("back");
        host.step("tap Terms of use");
        FromStart.expect(host, CFxWebViewActivity.class);
        assertTrue(host.top().getIntent().getStringExtra("url").endsWith("/Terms_of_Use.html"));
        host.step("back");
        host.output();
        String out = host.step("tap Privacy policy").output();
        assertTrue(out, out.contains("intent for another app") && out.contains("127.0.0.1:8472/privacy"));
    }

    @Test
    public void leavingTheSignInKeepsTheAppInSimpleMode()
    {
        AppHost host = toLogin();
        host.step("back");
        FromStart.expect(host, CFxFileBrowser.class);
        assertEquals(CFxToolSet.UnavailabilityReason.NOT_ALLOWED_WL, CFxToolSet.CommandAvailability("_TRIM"));
        assertEquals(CFxToolSet.UnavailabilityReason.AVAILABLE, CFxToolSet.CommandAvailability("_LINE"));
    }
}

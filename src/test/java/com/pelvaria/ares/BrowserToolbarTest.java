/*
 * Drives the browser's toolbar buttons through the host and checks the core preferences, the
 * started activities and the intents they lead to. For feedback, a Resources shadow replaces two
 * resource values. This lets the test turn the chat feature off and switch the mail address on
 * between taps, while every other id passes through to the real Resources.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The file browser's toolbar: settings, feedback, quick tour, help, account, buy. */
@RunWith(RobolectricTestRunner.class)
public class BrowserToolbarTest
{
    @Test
    public void settingsChangeWhatTheCoreKeepsAndCancelKeepsNothing()
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Settings").step("tap settings_quicktour").step("tap settings_collect_data").step("tap OK");
        // One tap on each switch, then OK, stores both preferences as false in the core.
        assertEquals("false", CadCore.GetPreference("Touch.ShowQuicktourOnStartup"));
        assertEquals("false", CadCore.GetPreference("Touch.CollectData"));

        host.step("tap Settings").step("tap settings_select_image_size").step("tap Cancel");
        // Cancel drops the tapped switch, so the value stays false.
        assertEquals("false", CadCore.GetPreference("Touch.SelectImageFileSizeManually"));
    }

    /** This build's feedback switches changed: no support chat, and a mail address or none. */
    @Implements(Resources.class)
    public static class ShadowFeedbackSwitches extends ShadowResources
    {
        /**
         * The field is static, so a test can change it between taps; it starts empty, and with it
         * empty, feedback opens the web page.
         */
        static String s_Mail = "";
        @RealObject
        private Resources m_Real;

        @Implementation
        protected int getInteger(int id)
        {
            // Only this id is replaced; every other id goes through the reflector's direct call,
            // which reaches the real method and not this shadow again.
            return id == R.integer.feature_intercom ? 0 : reflector(ResourcesDirect.class, m_Real).getInteger(id);
        }

        @Implementation
        protected String getString(int id)
        {
            return id == R.string.feature_feedback_mail ? s_Mail : reflector(ResourcesDirect.class, m_Real).getString(id);
        }
    }

    /**
     * A Robolectric reflector view of Resources whose Direct methods call the framework code under
     * the shadow, so the shadow's overrides can fall back without calling themselves.
     */
    @ForType(Resources.class)
    interface ResourcesDirect
    {
        @Direct
        int getInteger(int id);

        @Direct
        String getString(int id);
    }

    @Test
    @Config(shadows = ShadowFeedbackSwitches.class)
    public void feedbackOpensTheWebPageOrAMailByItsSwitches()
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Feedback");
        FromStart.expect(host, CFxWebViewActivity.class);
        assertEquals(host.top().getString(R.string.feature_feedback_url), host.top().getIntent().getStringExtra("url"));
        host.step("back");

        ShadowFeedbackSwitches.s_Mail = "support@example.com";
        // Clicked directly instead of through a step, and the started intent is then read from the
        // application shadow's queue.
        host.find("btn_feedback").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is a chooser; the mail intent sits in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void quickTourAndHelpShowTheirFirstPages()
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Quick tour");
        FromStart.expect(host, CFxWebViewActivity.class);
        assertEquals("file:///android_asset/quicktour/english/index.htm", host.top().getIntent().getStringExtra("url"));
        host.step("back");

        host.step("tap Help");
        FromStart.expect(host, CFxHelpActivity.class);
        ViewFlipper flipper = host.top().findViewById(R.id.flipper);
        // The help page view is the flipper's last child.
        WebView web = (WebView) flipper.getChildAt(flipper.getChildCount() - 1);
        assertEquals("file:///android_asset/help/english/index.htm", shadowOf(web).getLastLoadedUrl());
        // The view's client claims links into the help folder: it returns true for them.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/help/english/"));
    }

    @Test
    public void accountOpensManageAccountWithALoginTokenAndLoginWithout()
    {
        AppHost host = FromStart.toBrowser();
        CFxFileBrowser browser = (CFxFileBrowser) host.top();
        LicensingAndroidUtils.getInstance().setLoginToken("token");
        // Reset and a settle make the browser read the new token and show its account button.
        browser.Reset();
        host.settle();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.btn_accountdetails).getVisibility());
        host.step("tap btn_accountdetails");
        assertTrue(host.output().contains("[host] started ManageAccountActivity"));
        // Backs out of whatever the account screen opened until the browser is on top again.
        while (host.top() != browser)
            host.step("back");

        LicensingAndroidUtils.getInstance().deleteLoginToken();
        host.step("tap btn_accountdetails");
        assertTrue(host.output().contains("[host] started LoginActivity"));
    }
}

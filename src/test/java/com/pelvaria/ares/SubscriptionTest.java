/*
 * Drives the app from its file browser through the subscription screens with AppHost steps, then
 * checks the billing and licensing state. The first test buys the monthly plan and expects
 * checkout to finish with no purchase recorded, so billing stays non-premium and the licence stays
 * expired. The second seeds an owned monthly purchase through the billing service class before the
 * browser starts, then checks premium status, the analytics user property, and that checkout does
 * not open again. It clears that purchase in a finally block.
 */
package com.pelvaria.ares;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Subscribing from the browser's Buy button, against the app store's stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest
{
    @Test
    public void aPurchaseEndsUnpaidAndTheAppStaysFree()
    {
        AppHost host = FromStart.toBrowser();
        String out = host.step("tap Buy").step("print").output();
        // The printed screen quotes each entry's text and marks unavailable ones with (disabled);
        // passing out as the message shows the whole screen when a check fails.
        assertTrue(out, out.contains("\"Choose a subscription\"\n") && out.contains("\"Manage subscription\" (disabled)")
                && out.contains("\"Log in\" (disabled)"));
        host.step("tap Choose a subscription");
        FromStart.expect(host, CFxPurchaseActivity.class);
        out = host.step("print").output();
        assertTrue(out, out.contains("$4.99 per month") && out.contains("$49.99 per year"));

        // Checkout finishes and control returns to the purchase screen, yet mPurchase stays null
        // and IsPremium is false.
        out = host.step("tap Monthly").step("tap Buy").output();
        assertTrue(out, out.contains("finished StoreCheckoutActivity"));
        FromStart.expect(host, CFxPurchaseActivity.class);
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        assertNull(billing.mPurchase);
        assertFalse(billing.IsPremium());

        // Back at the browser the licence is still expired, so an unpaid attempt grants nothing.
        host.step("back");
        FromStart.expect(host, CFxFileBrowser.class);
        assertTrue(LicensingAndroidUtils.getInstance().isExpired());
    }

    @Test
    public void aPaidSubscriptionIsOwnedButMakesNoLicence() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // The seeding methods are looked up by name and made accessible; they are static, so
        // invoke takes null as the target.
        Class<?> store = Class.forName("com.android.vending.billing.InAppBillingService");
        Method add = store.getDeclaredMethod("addOwnedPurchase", String.class, String.class);
        Method clear = store.getDeclaredMethod("clearOwnedPurchases");
        add.setAccessible(true);
        clear.setAccessible(true);
        // The purchase is seeded before toBrowser, so it is already owned when the app starts and
        // queries billing.
        add.invoke(null, app.getPackageName(), "cad_subscription_monthly");
        try
        {
            AppHost host = FromStart.toBrowser();
            CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
            assertTrue(billing.IsPremium());
            assertEquals("cad_subscription_monthly", billing.mPurchase.getSku());
            assertTrue(FirebaseAnalytics.getInstance(app).getLoggedUserProperties().contains("iap_identifier=cad_subscription_monthly"));
            assertTrue(LicensingAndroidUtils.getInstance().isExpired());

            // the store sells no second copy: its purchase screen doesn't open
            String out = host.step("tap Buy").step("tap Choose a subscription").step("tap Monthly").step("tap Buy").output();
            assertFalse(out, out.contains("StoreCheckoutActivity"));
            FromStart.expect(host, CFxPurchaseActivity.class);
        }
        finally
        {
            // Runs even when an assertion fails, so the seeded purchase cannot carry over into
            // later tests.
            clear.invoke(null);
        }
    }
}

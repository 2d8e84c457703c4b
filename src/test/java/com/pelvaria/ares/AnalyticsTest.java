/*
 * Walks the same purchase steps twice, once with data collection on and once after switching it
 * off in Settings. It counts the logged analytics events and uses the feature-disabled text shown
 * on Feedback as the sign of which state the app is in.
 */
package com.pelvaria.ares;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Analytics events reach the analytics stand-in while data collection is on, and none once it is off. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    @Test
    public void eventsAreSentUntilDataCollectionIsSwitchedOff()
    {
        AppHost host = FromStart.toBrowser();
        // feedback goes to the support chat only while data collection is on
        String disabled = host.top().getString(R.string.feature_disabled);
        host.step("tap Feedback").step("print");
        assertFalse(host.output().contains(disabled));
        // The log keeps earlier events, so only those after this count are checked.
        int before = Answers.getInstance().getLoggedEvents().size();
        host.step("tap Buy").step("tap Choose a subscription").step("back");
        List<AnswersEvent> on = Answers.getInstance().getLoggedEvents();
        assertTrue(on.subList(before, on.size()).toString(), on.subList(before, on.size()).toString()
                .contains("CustomEvent Licensing {User Action=Subscription Plans Screen}"));

        // The switch tap followed by OK stores the setting that the next line reads.
        host.step("tap Settings").step("tap Send anonymous usage data").step("tap OK");
        CFxApplication app = CFxApplication.GetApplication();
        // The key defaults to true in this read, so it must be stored as false for the check to
        // pass.
        assertFalse(app.getSharedPreferences(app.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE).getBoolean("CollectData", true));
        host.step("tap Feedback").step("print");
        assertTrue(host.output().contains(disabled));

        int off = Answers.getInstance().getLoggedEvents().size();
        host.step("tap Buy").step("tap Choose a subscription").step("back");
        // The same steps as before now add no event at all.
        assertEquals(off, Answers.getInstance().getLoggedEvents().size());
    }
}

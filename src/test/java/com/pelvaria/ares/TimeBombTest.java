/*
 * Reads the time-bomb date from resources and sets the clock a day before it, then launches the
 * app, accepts, and backs out to the warning, turns off showOnStart and checks the stored flag. It
 * then moves the clock one second past the date and expects the expired screen both in the running
 * host and in a fresh launch.
 */
package com.pelvaria.ares;

import android.os.SystemClock;

import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertFalse;

/** The time bomb on both sides of its date (alone in its class: the warning shows once a run). */
@RunWith(RobolectricTestRunner.class)
public class TimeBombTest
{
    @Test
    public void timeBombWarnsBeforeItsDateAndStopsTheAppAfterIt() throws Exception
    {
        long expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .parse(RuntimeEnvironment.getApplication().getString(R.string.timebomb_expiry_date)).getTime();

        // 24 * 3600 * 1000L is 86,400,000 ms, exactly one day before midnight of the parsed date.
        SystemClock.setCurrentTimeMillis(expiry - 24 * 3600 * 1000L);
        AppHost host = new AppHost().launch();
        host.step("tap Accept");
        // Backs out of whatever screens follow Accept until the warning is on top.
        while (!(host.top() instanceof CFxTimeBombMessageActivity))
            host.step("back");
        host.step("tap showOnStart").step("tap OK");
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + ".MAIN", 0).getBoolean("show_timebomb", true));

        SystemClock.setCurrentTimeMillis(expiry + 1000);
        // settle lets the running app react to the new time without a relaunch.
        host.settle();
        FromStart.expect(host, CFxTimeBombExpiredActivity.class);
        AppHost again = new AppHost().launch();
        FromStart.expect(again, CFxTimeBombExpiredActivity.class);
    }
}

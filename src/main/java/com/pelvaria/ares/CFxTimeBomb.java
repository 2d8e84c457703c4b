package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Expiry of a time-limited build. The expiry date is a setting of the build, the resource
 * R.string.timebomb_expiry_date ("yyyy-MM-dd", local time): from the start of that day on this
 * version no longer runs. A date that can't be read counts as expired.
 */
public class CFxTimeBomb
{
    private static final String LOG_TAG = "CFxTimeBomb";

    private static final Object s_Lock = new Object();
    private static Handler s_Handler = null;
    private static boolean s_bMessageShown = false;

    private static final Runnable s_ExpiryTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the UI thread when the expiry date is reached while the application runs:
            // the top activity does what the callers do in onResume after the expiry.
            if (!IsVersionExpired())
                return;
            CFxApplication app = CFxApplication.GetApplication();
            Activity top = app != null ? app.GetTopActivity() : null;
            if (top != null && !top.isFinishing())
            {
                top.startActivity(new Intent(top, CFxTimeBombExpiredActivity.class));
                top.finish();
            }
        }
    };

    /**
     * True once the expiry date has been reached. Before it, this schedules the timer that acts at
     * the expiry date and, once per run on the UI thread, shows CFxTimeBombMessageActivity unless
     * the user has turned it off (".MAIN" preference "show_timebomb").
     */
    public static boolean IsVersionExpired()
    {
        CFxApplication app = CFxApplication.GetApplication();
        long expiry = GetExpiryTime(app);
        long now = System.currentTimeMillis();

        synchronized (s_Lock)
        {
            if (s_Handler == null)
                s_Handler = new Handler(Looper.getMainLooper());
            s_Handler.removeCallbacks(s_ExpiryTask);

            if (now >= expiry)
                return true;

            s_Handler.postDelayed(s_ExpiryTask, expiry - now);

            if (!s_bMessageShown && Looper.myLooper() == Looper.getMainLooper())
            {
                Activity top = app.GetTopActivity();
                if (top != null && !top.isFinishing())
                {
                    s_bMessageShown = true;
                    boolean bShow = app.getSharedPreferences(app.GetPackageName() + ".MAIN", Context.MODE_PRIVATE)
                            .getBoolean("show_timebomb", true);
                    if (bShow)
                        top.startActivity(new Intent(top, CFxTimeBombMessageActivity.class));
                }
            }
        }
        return false;
    }

    /**
     * The expiry moment in milliseconds since the epoch; Long.MIN_VALUE (expired) when the date
     * can't be read.
     */
    private static long GetExpiryTime(Context context)
    {
        String sDate = context.getResources().getString(R.string.timebomb_expiry_date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try
        {
            Date date = format.parse(sDate.trim());
            return date.getTime();
        }
        catch (ParseException e)
        {
            Log.e(LOG_TAG, "cannot read the expiry date \"" + sDate + "\"", e);
            return Long.MIN_VALUE;
        }
    }
}

/*
 * Supplies the Android side of HostUtils as one shared instance. generateHostId works out the
 * device id, stores it and announces it on the bus as a HostIdEvent, and getHostId returns it
 * afterwards. setContext must have run before getBuildVersion or getPrivateKeyPath, which both
 * read the stored context.
 */
package com.pelvaria.licensing.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.host.HostIdEvent;
import com.pelvaria.licensing.utils.HostUtils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's host id is its ANDROID_ID; where the system gives none, a random id made once and
 * kept in the ".LICENSE" preferences ("hostId").
 */
public class AndroidHostUtils extends HostUtils {

    private static final String LOG_TAG = AndroidHostUtils.class.getSimpleName();

    private static final AndroidHostUtils instance = new AndroidHostUtils();

    private Context mContext;
    /**
     * Volatile so that a thread calling getHostId sees the id written by generateHostId; it is
     * null until that has run.
     */
    private volatile String mHostId;

    private AndroidHostUtils() {
        super();
    }

    public static AndroidHostUtils getInstance() {
        return instance;
    }

    @Override
    public void setContext(Context context) {
        // Keeps the application context, so the instance, which lives as long as the process,
        // holds no activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void generateHostId(Context context) {
        String hostId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (hostId == null || hostId.trim().isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".LICENSE", Context.MODE_PRIVATE);
            hostId = prefs.getString("hostId", null);
            // Only the first fallback makes a new id; later calls read the stored one, so the id
            // stays the same across runs.
            if (hostId == null) {
                hostId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("hostId", hostId).commit();
            }
        }
        // Ids from both sources pass through the same trimming and lower-casing.
        mHostId = hostId.trim().toLowerCase(Locale.US);
        BusProvider.getInstance().post(new HostIdEvent(mHostId));
    }

    @Override
    public String getHostId() {
        return mHostId;
    }

    /**
     * The version code of the app, as a string.
     */
    @Override
    public String getBuildVersion() {
        try {
            return String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "getBuildVersion()", e);
            return "";
        }
    }

    @Override
    public String getPrivateKeyPath() {
        return new File(mContext.getFilesDir(), "private.key").getPath();
    }
}

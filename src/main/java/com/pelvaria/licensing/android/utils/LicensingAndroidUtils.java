package com.pelvaria.licensing.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBilling;
import com.pelvaria.ares.CFxCapabilities;
import com.pelvaria.ares.CFxLoadingDialog;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.model.LicensingInformationModel;
import com.pelvaria.licensing.utils.LicensingUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The license of this device and the account's login token, both kept in the "<package>.LICENSE"
 * preferences. A license string counts only once LicensingUtils has parsed it for this product,
 * version and host and verified its signature; without such a license the app is expired (simple
 * mode).
 *
 * License dates (expiry and subscription end) are written dd-MMM-yyyy (e.g. 31-dec-2025): the
 * license holds through that day. A date that doesn't parse counts as already past. A license
 * whose options name TRIAL is a trial; any other valid license is a full one.
 */
public class LicensingAndroidUtils {

    public enum LicenseType {
        NONE,
        TRIAL,
        FULL
    }

    private static final String LICENSE_KEY = "license";
    private static final String LOGIN_TOKEN_KEY = "loginToken";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static LicensingAndroidUtils instance;

    private final Context mContext;
    private volatile boolean mLicensingFinished = false;

    // The verified license, or null; valid once mChecked is set.
    private LicensingInformationModel mLicense;
    private boolean mChecked = false;

    private CFxBilling mBilling;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Activity, CFxLoadingDialog> mLoadingDialogs = new WeakHashMap<Activity, CFxLoadingDialog>();

    private LicensingAndroidUtils(Context context) {
        mContext = context;
    }

    /**
     * Binds the licensing to the application context; called as the application starts.
     */
    public static synchronized LicensingAndroidUtils getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.mContext != appContext) {
            instance = new LicensingAndroidUtils(appContext);
        }
        return instance;
    }

    public static synchronized LicensingAndroidUtils getInstance() {
        if (instance == null) {
            return getInstance(CFxApplication.GetApplication());
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName() + ".LICENSE", Context.MODE_PRIVATE);
    }

    /*
     * Licensing step at start: over once a license check has ended (with or without a license).
     */

    public void finishLicensing() {
        mLicensingFinished = true;
    }

    public void unFinishLicensing() {
        mLicensingFinished = false;
    }

    public boolean isLicensingFinished() {
        return mLicensingFinished;
    }

    /*
     * The license
     */

    public void checkLicense() {
        checkLicense(false);
    }

    /**
     * Reads the stored license and verifies it again. Without bForce this happens only the first
     * time; dates are always compared with the current time when asked.
     */
    public synchronized void checkLicense(boolean bForce) {
        if (bForce || !mChecked) {
            mLicense = verify(getPreferences().getString(LICENSE_KEY, null));
            mChecked = true;
        }
    }

    /**
     * Keeps license if LicensingUtils accepts it for this device and its signature verifies.
     * Returns false, keeping whatever was stored before, if not.
     */
    public synchronized boolean setLicenseString(String license) {
        LicensingInformationModel model = verify(license);
        if (model == null) {
            return false;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(LICENSE_KEY, license);
        if (!editor.commit()) {
            return false;
        }
        mLicense = model;
        mChecked = true;
        return true;
    }

    private static LicensingInformationModel verify(String license) {
        if (license == null) {
            return null;
        }
        LicensingUtils licensingUtils = LicensingUtils.getInstance();
        LicensingInformationModel model = licensingUtils.analyse(license);
        try {
            if (model == null || !licensingUtils.verifySignature(model)) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            // a signature that isn't base 64
            return null;
        }
        return model;
    }

    public synchronized boolean deleteLicense() {
        boolean bDeleted = getPreferences().edit().remove(LICENSE_KEY).commit();
        if (bDeleted) {
            mLicense = null;
            mChecked = true;
        }
        return bDeleted;
    }

    public synchronized LicenseType getLicenseType() {
        checkLicense(false);
        if (mLicense == null) {
            return LicenseType.NONE;
        }
        if (mLicense.options != null && mLicense.options.toUpperCase(Locale.US).contains("TRIAL")) {
            return LicenseType.TRIAL;
        }
        return LicenseType.FULL;
    }

    /**
     * True without a valid license, or once its expiry date is past.
     */
    public synchronized boolean isExpired() {
        checkLicense(false);
        if (mLicense == null) {
            return true;
        }
        return remainingMillis(mLicense.expireDate) <= 0;
    }

    /** A full license that has expired. */
    public synchronized boolean isExpiredFull() {
        return isExpired() && getLicenseType() == LicenseType.FULL;
    }

    /** A trial that has ended. */
    public synchronized boolean isExpiredTrial() {
        return isExpired() && getLicenseType() == LicenseType.TRIAL;
    }

    /**
     * Whole days left until the license expires: 0 on its last day, and without a valid license.
     */
    public synchronized int GetRemainingDays() {
        checkLicense(false);
        if (mLicense == null) {
            return 0;
        }
        return remainingDays(mLicense.expireDate);
    }

    /**
     * Whole days left until the subscription of the license ends, counted as GetRemainingDays.
     */
    public synchronized int GetRemainingSubscriptionDays() {
        checkLicense(false);
        if (mLicense == null) {
            return 0;
        }
        return remainingDays(mLicense.expireSubsciptDate);
    }

    /** The options of the valid license, or null. */
    public synchronized String getOptions() {
        checkLicense(false);
        return mLicense != null ? mLicense.options : null;
    }

    private static int remainingDays(String date) {
        long remaining = remainingMillis(date);
        if (remaining <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, remaining / DAY_MS);
    }

    /**
     * Time from now to the end of the given day; negative or 0 once past, and for a date that
     * doesn't parse.
     */
    private static long remainingMillis(String date) {
        if (date == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        format.setLenient(false);
        Date day;
        try {
            day = format.parse(date.trim());
        } catch (ParseException e) {
            return 0;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(day);
        end.add(Calendar.DATE, 1);
        return end.getTimeInMillis() - System.currentTimeMillis();
    }

    /*
     * The account
     */

    public String getLoginToken() {
        return getPreferences().getString(LOGIN_TOKEN_KEY, null);
    }

    public boolean setLoginToken(String token) {
        return getPreferences().edit().putString(LOGIN_TOKEN_KEY, token).commit();
    }

    public boolean deleteLoginToken() {
        return getPreferences().edit().remove(LOGIN_TOKEN_KEY).commit();
    }

    /**
     * Withdraws every capability granted in this run; their names stay registered, so that a
     * later check asks about them again.
     */
    public boolean deleteCapabilities() {
        CFxCapabilities capabilities = CFxCapabilities.getInstance();
        for (String capability : capabilities.GetRegisteredCapabilities()) {
            capabilities.RemoveCapability(capability);
        }
        return true;
    }

    /*
     * In-app subscriptions
     */

    /**
     * The in-app billing, set up on the first call; null where the product offers no in-app
     * subscriptions (feature_enable_iap).
     */
    public synchronized CFxBilling GetBilling() {
        if (mBilling == null && mContext.getResources().getInteger(R.integer.feature_enable_iap) == 1) {
            mBilling = new CFxBilling(mContext);
        }
        return mBilling;
    }

    /*
     * User interface; these may be called from any thread.
     */

    /**
     * Shows a modal "please wait" dialog over activity until dismissLoadingDialog(activity).
     * Showing and dismissing run on the UI thread in the order they were asked for.
     */
    public void showLoadingDialog(final Activity activity) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || mLoadingDialogs.containsKey(activity)) {
                    return;
                }
                CFxLoadingDialog dialog = CFxLoadingDialog.newInstance(
                        activity.getResources().getString(R.string.loading_title), "", null);
                dialog.setCancelable(false);
                dialog.show(activity.getFragmentManager(), "licensingLoading");
                mLoadingDialogs.put(activity, dialog);
            }
        });
    }

    public void dismissLoadingDialog(final Activity activity) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                CFxLoadingDialog dialog = mLoadingDialogs.remove(activity);
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    public static void showErrorMessage(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.licensing_key_error);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.ok, null);
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.show();
            }
        });
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) CFxApplication.GetApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

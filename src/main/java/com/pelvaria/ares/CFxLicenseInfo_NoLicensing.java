/*
 * Ends licensing in LicensingAndroidUtils and, only when the caller is the startup activity,
 * reports LICENSING_FINISHED to it; bForce is ignored.
 */
package com.pelvaria.ares;

import android.app.Activity;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

/**
 * For products without a licence check at start: the licensing step is over at once.
 */
public class CFxLicenseInfo_NoLicensing extends CFxLicenseInfo
{
    public CFxLicenseInfo_NoLicensing()
    {
    }

    @Override
    public void CheckLicense(final Activity activity, boolean bForce)
    {
        LicensingAndroidUtils.getInstance().finishLicensing();
        // Any other activity gets no callback.
        if (activity instanceof CFxStartupActivity)
        {
            // CheckLicense may run off the UI thread, so the callback is posted there.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((CFxStartupActivity)activity).onLicensingFinished(CFxStartupActivity.LICENSING_FINISHED);
                }
            });
        }
    }
}

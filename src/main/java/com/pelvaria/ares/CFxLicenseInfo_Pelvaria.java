package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Checks the licence with the licence server through SilentLicenseCheckActivity, started for
 * result 0; when it closes, the calling activity's onActivityResult(0, ...) continues.
 */
public class CFxLicenseInfo_Pelvaria extends CFxLicenseInfo
{
    private CFxApplication m_Application;

    public CFxLicenseInfo_Pelvaria(CFxApplication application)
    {
        m_Application = application;
    }

    @Override
    public void CheckLicense(final Activity activity, boolean bForce)
    {
        final Intent intent = new Intent(m_Application, SilentLicenseCheckActivity.class);
        // The launch extras (email, password) let the check try a silent login.
        Bundle extras = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
        if (extras != null)
            intent.putExtras(extras);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.startActivityForResult(intent, 0);
            }
        });
    }
}

package com.pelvaria.ares;

import android.app.Activity;

/**
 * How the product checks its licence at start. The answer reaches CFxStartupActivity through
 * onLicensingFinished, or through onActivityResult with request code 0.
 */
public abstract class CFxLicenseInfo
{
    /**
     * Runs the licence check for activity; bForce asks for a new check (the start always
     * forces). May be called off the UI thread.
     */
    public abstract void CheckLicense(Activity activity, boolean bForce);
}

/*
 * Login request payload: the caller's email and password plus device and product fields that the
 * constructor reads from the running application. It carries the same device fields as
 * ActivateModel, filled in the constructor rather than in field initializers.
 */
package com.pelvaria.licensing.model;

import android.provider.Settings;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class LoginModel {
    public String email;
    public String password;

    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String deviceName;
    public String operatingSystem;
    public String version;

    /**
     * Each instance queries the application once and reuses that reference. deviceName is null
     * when the system has no device_name setting.
     */
    public LoginModel(String email, String password) {
        CFxApplication cFxApplication = CFxApplication.GetApplication();
        this.email = email;
        this.password = password;

        build = cFxApplication.hostUtils().getBuildVersion();
        productVersion = "11.0";
        gde = String.valueOf(cFxApplication.getResources().getInteger(R.integer.id_gde_touch));
        deviceId = cFxApplication.hostUtils().getHostId();
        deviceName = Settings.System.getString(cFxApplication.getApplicationContext().getContentResolver(), "device_name");
        operatingSystem = "android";
        version = "1.0";
    }
}

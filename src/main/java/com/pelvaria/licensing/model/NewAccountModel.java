/*
 * Request body for creating an account: the caller supplies the four user fields, and the
 * constructor fills the same device fields as CorelActivateModel from the application, its host
 * utils and the system settings.
 */
package com.pelvaria.licensing.model;

import android.provider.Settings;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class NewAccountModel {
    public String email;
    public String password;
    public String firstName;
    public String lastName;

    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String deviceName;
    public String operatingSystem;
    public String version;

    public NewAccountModel(String email, String password, String firstName, String lastName) {
        // The application is fetched once for all device fields; deviceId is null if the host id
        // has not been generated yet.
        CFxApplication cFxApplication = CFxApplication.GetApplication();
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;

        build = cFxApplication.hostUtils().getBuildVersion();
        productVersion = "11.0";
        gde = String.valueOf(cFxApplication.getResources().getInteger(R.integer.id_gde_touch));
        deviceId = cFxApplication.hostUtils().getHostId();
        // Settings.System.getString returns null when no "device_name" setting exists, so
        // deviceName may be null.
        deviceName = Settings.System.getString(cFxApplication.getApplicationContext().getContentResolver(), "device_name");
        operatingSystem = "android";
        version = "1.0";
    }
}

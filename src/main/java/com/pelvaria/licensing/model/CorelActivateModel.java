/*
 * Request body for activation with a serial number; only the serial number comes from the caller,
 * and field initializers fill the device details when the model is built.
 */
package com.pelvaria.licensing.model;

import android.provider.Settings;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

/**
 * Activation with a serial number; the other fields as in ActivateModel.
 */
public class CorelActivateModel {
    public String serialNumber;
    /**
     * Initializers run before the constructor body and read the application singleton, so it must
     * exist; deviceId stays null if the host id has not been generated yet.
     */
    public String build = CFxApplication.GetApplication().hostUtils().getBuildVersion();
    public String productVersion = "11.0";
    public String gde = String.valueOf(CFxApplication.GetApplication().getResources().getInteger(R.integer.id_gde_touch));
    public String deviceId = CFxApplication.GetApplication().hostUtils().getHostId();
    public String deviceName = Settings.System.getString(CFxApplication.GetApplication().getApplicationContext().getContentResolver(), "device_name");
    public String operatingSystem = "android";
    public String version = "1.0";

    public CorelActivateModel(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}

/*
 * Logout request payload: the session token plus build, product, gde, device id, OS and version
 * fields read from the application as in LoginModel. Unlike the other request models it has no
 * email, password or device name.
 */
package com.pelvaria.licensing.model;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class LogoutModel {
    public String token;

    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String operatingSystem;
    public String version;

    public LogoutModel(String token) {
        this.token = token;

        build = CFxApplication.GetApplication().hostUtils().getBuildVersion();
        productVersion = "11.0";
        gde = String.valueOf(CFxApplication.GetApplication().getResources().getInteger(R.integer.id_gde_touch));
        deviceId = CFxApplication.GetApplication().hostUtils().getHostId();
        operatingSystem = "android";
        version = "1.0";
    }
}

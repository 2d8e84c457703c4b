package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

/**
 * Asks the server for the exports left to the logged-in account on this device. The login token
 * is sent as token and as serial number.
 */
public class GetExportsEvent {
    public String token;
    public String deviceId;
    public String serialNumber;

    public GetExportsEvent() {
        token = LicensingAndroidUtils.getInstance().getLoginToken();
        deviceId = CFxApplication.GetApplication().hostUtils().getHostId();
        serialNumber = token;
    }
}

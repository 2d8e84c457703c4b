package com.pelvaria.licensing.api.bus.events;

import android.content.Context;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

/**
 * Tells the server the exports left on this device: the count kept in the ".LICENSE" preferences
 * under "touch_exports" (see CFxJNIEntryPoint.GetExports). Token and serial number as in
 * GetExportsEvent. Not a subclass of it: the bus would hand it to GetExportsEvent's subscribers too.
 */
public class SetExportsEvent {
    public String token;
    public String deviceId;
    public String serialNumber;
    public String exportsNumber;

    public SetExportsEvent() {
        CFxApplication application = CFxApplication.GetApplication();
        token = LicensingAndroidUtils.getInstance().getLoginToken();
        deviceId = application.hostUtils().getHostId();
        serialNumber = token;
        exportsNumber = application.getSharedPreferences(application.getPackageName() + ".LICENSE",
                Context.MODE_PRIVATE).getString("touch_exports", "0");
    }
}

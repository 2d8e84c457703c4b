package com.pelvaria.licensing.utils;

import android.content.Context;

/**
 * What the licensing needs to know about the device it runs on. The host id binds a license to
 * this device (LicensingUtils.analyse compares it with the license's HOSTID).
 */
public abstract class HostUtils {

    public abstract void setContext(Context context);

    /**
     * Works out the host id of this device and announces it with a HostIdEvent.
     */
    public abstract void generateHostId(Context context);

    /** The host id, or null before generateHostId. */
    public abstract String getHostId();

    public abstract String getBuildVersion();

    /** Where LicensingUtils.getPrivateKey looks for the private key file. */
    public abstract String getPrivateKeyPath();
}

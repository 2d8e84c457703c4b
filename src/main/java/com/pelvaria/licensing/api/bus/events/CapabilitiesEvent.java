package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.ares.CFxApplication;

/**
 * Asks whether the account of token holds the capability name on this device. The answer is
 * recorded in CFxCapabilities; callback, if not null, runs after either outcome.
 */
public class CapabilitiesEvent {
    public String name;
    public String token;
    public String deviceId;
    public Runnable callback;

    public CapabilitiesEvent(String name, String token) {
        this(name, token, null);
    }

    public CapabilitiesEvent(String name, String token, Runnable callback) {
        this.name = name;
        this.token = token;
        this.deviceId = CFxApplication.GetApplication().hostUtils().getHostId();
        this.callback = callback;
    }
}

package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.model.LogoutModel;

/**
 * Unbinds this device from the account of token; logoutListener hears the outcome.
 */
public class LogoutEvent {
    public LogoutModel logoff;
    public LogoutCallback.OnLogoutListener logoutListener;

    public LogoutEvent(String token, LogoutCallback.OnLogoutListener logoutListener) {
        this.logoff = new LogoutModel(token);
        this.logoutListener = logoutListener;
    }
}

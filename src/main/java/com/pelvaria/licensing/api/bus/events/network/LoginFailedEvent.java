/*
 * Bus event for a failed login; it reuses ActivateResponse, the activation answer type, so
 * subscribers read result and message the same way.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class LoginFailedEvent {
    public ActivateResponse response;

    public LoginFailedEvent(ActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "LoginFailedEvent{" +
                "response=" + response +
                '}';
    }
}

/*
 * Holds the ActivateResponse from a successful login, and its toString embeds the response's own
 * string form for logging.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class LoginSuccessEvent {
    public ActivateResponse response;

    public LoginSuccessEvent(ActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "LoginSuccessEvent{" +
                "response=" + response +
                '}';
    }
}

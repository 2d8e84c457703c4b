/*
 * Bus event that carries the server's ActivateResponse for a successful activation; toString
 * embeds the response's own toString.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class ActivateSuccessEvent {
    public ActivateResponse response;

    public ActivateSuccessEvent(ActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "ActivateSuccessEvent{" +
                "response=" + response +
                '}';
    }
}

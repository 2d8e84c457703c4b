/*
 * Bus event that carries the server's ActivateResponse for a failed activation; toString embeds
 * the response's own toString.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class ActivateFailedEvent {
    public ActivateResponse response;

    public ActivateFailedEvent(ActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "ActivateFailedEvent{" +
                "response=" + response +
                '}';
    }
}

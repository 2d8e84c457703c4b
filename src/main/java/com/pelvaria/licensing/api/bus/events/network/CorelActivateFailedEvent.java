/*
 * Bus event for a failed serial-number activation (see CorelActivateEvent); it holds the server's
 * CorelActivateResponse with its result code and message.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.CorelActivateResponse;

public class CorelActivateFailedEvent {
    public CorelActivateResponse response;

    public CorelActivateFailedEvent(CorelActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "CorelActivateFailedEvent{" +
                "response=" + response +
                '}';
    }
}

/*
 * Bus event for a successful serial-number activation; the held CorelActivateResponse carries the
 * license string next to the result code and message.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.CorelActivateResponse;

public class CorelActivateSuccessEvent {
    public CorelActivateResponse response;

    public CorelActivateSuccessEvent(CorelActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "CorelActivateSuccessEvent{" +
                "response=" + response +
                '}';
    }
}

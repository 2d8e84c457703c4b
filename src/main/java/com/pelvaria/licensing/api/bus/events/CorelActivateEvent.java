package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.CorelActivateModel;

/**
 * Activates this device with a serial number instead of an account token.
 */
public class CorelActivateEvent {
    public CorelActivateModel activateModel;

    public CorelActivateEvent(String serialNumber) {
        this.activateModel = new CorelActivateModel(serialNumber);
    }
}

package com.pelvaria.licensing.api.bus.events.host;

/**
 * Posted once the host id of this device is known.
 */
public class HostIdEvent {
    public String hostId;

    public HostIdEvent(String hostId) {
        this.hostId = hostId;
    }

    @Override
    public String toString() {
        return "HostIdEvent{" +
                "hostId='" + hostId + '\'' +
                '}';
    }
}

package com.pelvaria.licensing.api.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the licensing: requests (events) go to ApiService, answers come back from
 * the callbacks. Events may be posted from any thread; subscribers run on the posting thread.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}

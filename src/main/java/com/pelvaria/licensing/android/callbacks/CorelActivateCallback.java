/*
 * Turns the server's answer to an activation request into an event on the shared bus. The success
 * event carries the response, and the failure event carries a response whose message is a
 * localized text.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.pelvaria.licensing.model.response.CorelActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An answer with a license succeeds; one without fails as license not valid; no answer fails as a
 * network error.
 */
public class CorelActivateCallback implements Callback<CorelActivateResponse> {
    @Override
    public void success(CorelActivateResponse response, Response response2) {
        if (response != null && response.license != null) {
            BusProvider.getInstance().post(new CorelActivateSuccessEvent(response));
        } else {
            // Reuses the server's response when there is one, so the failure event keeps its other
            // fields and only message is replaced.
            CorelActivateResponse r = (response != null) ? response : new CorelActivateResponse();
            r.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_license_not_valid );
            BusProvider.getInstance().post(new CorelActivateFailedEvent(r));
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // A failed request has no response object, so an empty one is made just to carry the
        // message.
        CorelActivateResponse r = new CorelActivateResponse();
        r.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_network_error );
        BusProvider.getInstance().post(new CorelActivateFailedEvent(r));
    }
}

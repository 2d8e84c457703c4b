/*
 * Turns the server's activation answer into a bus event. bindStatus 0 with a license posts
 * ActivateSuccessEvent and stores any returned token, and every other outcome posts
 * ActivateFailedEvent with a localized reason written into message. A transport or HTTP failure is
 * reported as a network error on a fresh, otherwise empty response.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.model.response.ActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivateCallback implements Callback<ActivateResponse> {
    @Override
    public void success(ActivateResponse response, Response response2) {
        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        // A status of 0 alone is not enough; without a license object the activation counts as not
        // valid.
        if (response.bindStatus == 0) {
            if (response.license == null ) {
                response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_license_not_valid );
                BusProvider.getInstance().post( new ActivateFailedEvent( response ) );
            } else {
                BusProvider.getInstance().post(new ActivateSuccessEvent(response));
                if (response.token != null) {
                    utils.setLoginToken(response.token);
                }
            }
        }
        else if( response.bindStatus == -1 ) {

            // For -1 the stored license, login token and capabilities are all deleted first, and
            // only then is checkLicense called.
            utils.deleteLicense();
            utils.deleteLoginToken();
            utils.deleteCapabilities();
            utils.checkLicense();

            response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_license_not_valid );
            BusProvider.getInstance().post(new ActivateFailedEvent(response));
        }
        else if( response.bindStatus == 2 ) {
            response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_occupied_licenses );
            BusProvider.getInstance().post(new ActivateFailedEvent(response));
        }
        else {
            // Any status other than 0, -1 or 2, for example 1, is reported as a network error.
            response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_network_error );
            BusProvider.getInstance().post(new ActivateFailedEvent(response));
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Retrofit calls failure both for connection errors and for non-2xx replies, and both get
        // the same message here.
        ActivateResponse r = new ActivateResponse();
        r.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_network_error );
        BusProvider.getInstance().post(new ActivateFailedEvent(r));
    }
}

/*
 * Handles the login reply much as ActivateCallback handles activation, posting LoginSuccessEvent
 * or LoginFailedEvent with a localized message. It differs in three ways: a null body is ignored
 * and posts nothing, status -1 only reports failure without clearing stored licensing data, and
 * the token is saved before the success event is posted. When the request itself fails, an HTTP
 * 401 is reported as wrong credentials and anything else as a network error.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.pelvaria.licensing.model.response.ActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginCallback implements Callback<ActivateResponse> {

    @Override
    public void success(ActivateResponse response, Response response2) {
        if( response == null )
            return;

        // Status 0 counts as success only with a license. Status 2 means the licenses are
        // occupied, and any other value, for example 1, is treated as a network error.
        if (response.bindStatus == 0) {
            if (response.license == null) {
                response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_license_not_valid );
                BusProvider.getInstance().post(new LoginFailedEvent(response));
            } else {
                if (response.token!=null) LicensingAndroidUtils.getInstance().setLoginToken(response.token);
                BusProvider.getInstance().post(new LoginSuccessEvent(response));
            }
        } else if (response.bindStatus == -1) {
            response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_license_not_valid );
            BusProvider.getInstance().post(new LoginFailedEvent(response));
        }
        else if( response.bindStatus == 2 ) {
            response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_occupied_licenses );
            BusProvider.getInstance().post(new LoginFailedEvent(response));
        }
        else {
            response.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_network_error );
            BusProvider.getInstance().post(new LoginFailedEvent(response));
        }
    }

    @Override
    public void failure(RetrofitError error) {
        ActivateResponse r = new ActivateResponse();
        if (error.getResponse()!=null) {
            if (error.getResponse().getStatus() == 401) {
                // Only the segment after the first colon of this resource string is shown, so a
                // resource reading a:b yields b.
                r.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_error_Incorrect_username_password).split(":")[1];
            } else {
                r.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_network_error );
            }
        } else {
            // A missing response means no HTTP reply arrived at all, as when there is no
            // connection.
            r.message = CFxApplication.GetApplication().getResources().getString( R.string.licensing_network_error );
        }
        BusProvider.getInstance().post(new LoginFailedEvent(r));
    }
}

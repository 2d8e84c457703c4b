package com.pelvaria.licensing.android.callbacks;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The count stays stored on the device either way; a failure is only logged, the next update
 * sends the count again.
 */
public class SetExportsCallback implements Callback<Response> {

    private static final String LOG_TAG = SetExportsCallback.class.getSimpleName();

    @Override
    public void success(Response response, Response response2) {
        Log.d(LOG_TAG, "exports sent: " + response.getStatus());
    }

    @Override
    public void failure(RetrofitError error) {
        Log.w(LOG_TAG, "exports not sent: " + error.getMessage());
    }
}

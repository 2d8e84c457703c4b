package com.pelvaria.licensing.android.callbacks;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Nobody waits for the new account: the outcome is logged. The user logs in with it afterwards.
 */
public class NewAccountCallback implements Callback<Response> {

    private static final String LOG_TAG = NewAccountCallback.class.getSimpleName();

    @Override
    public void success(Response response, Response response2) {
        Log.d(LOG_TAG, "account created: " + response.getStatus());
    }

    @Override
    public void failure(RetrofitError error) {
        Log.w(LOG_TAG, "account not created: " + error.getMessage());
    }
}

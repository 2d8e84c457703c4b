package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.model.response.ActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hands the outcome of an unbind to its listener: null when the server took it, else the message
 * to show. Any answer of the server counts as taken; no answer is a network error.
 */
public class LogoutCallback implements Callback<ActivateResponse> {

    public interface OnLogoutListener {
        void onResult(String errorMessage);
    }

    private OnLogoutListener listener;

    public LogoutCallback(OnLogoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void success(ActivateResponse response, Response response2) {
        if (listener != null) listener.onResult(null);
    }

    @Override
    public void failure(RetrofitError error) {
        if (listener != null)
            listener.onResult(CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error));
    }
}

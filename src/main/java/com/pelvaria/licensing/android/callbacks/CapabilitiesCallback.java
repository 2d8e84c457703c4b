/*
 * Records the outcome of a capability check in CFxCapabilities. A successful reply adds the
 * capability named in the request URL. Any failure, including an HTTP error status or a lost
 * connection, removes it, and the optional Runnable runs afterwards in both cases.
 */
package com.pelvaria.licensing.android.callbacks;

import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxCapabilities;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CapabilitiesCallback implements Callback<Response> {

    private Runnable callback;

    public CapabilitiesCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void success(Response response, Response response2) {
        String capability = getCapability( response.getUrl() );
        CFxCapabilities.getInstance().AddCapability( capability );
        // This one capability is also persisted as kudo_cap in the private <package>.LICENSE
        // preferences, and commit writes it synchronously.
        if (capability.equals("arestouch.areskudo")) {
            SharedPreferences.Editor editor = CFxApplication.GetApplication().getSharedPreferences(
                    CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0).edit();
            editor.putBoolean("kudo_cap",true);
            editor.commit();
        }
        if (callback!=null) callback.run();
    }

    @Override
    public void failure(RetrofitError error) {
        String capability = getCapability(error.getUrl());
        CFxCapabilities.getInstance().RemoveCapability( capability );
        if (callback!=null) callback.run();
    }

    String getCapability(String url) {
        // Everything after name= is taken, so ...?token=t&deviceId=d&name=abc gives abc.
        String capability = url.substring(url.indexOf("name=")+"name=".length());
        return capability;
    }
}

/*
 * Bridges bus events to the licensing REST calls. The constructor builds a Retrofit client for
 * baseUrl, and Otto invokes each @Subscribe method for its event type once this object is
 * registered on a bus. Each of these methods copies the event's fields into one LicenseApi
 * request. The request runs asynchronously, and its outcome is handled by the callback object
 * passed with it, not by this class.
 */
package com.pelvaria.licensing.android;

import com.pelvaria.licensing.android.callbacks.ActivateCallback;
import com.pelvaria.licensing.android.callbacks.CapabilitiesCallback;
import com.pelvaria.licensing.android.callbacks.CorelActivateCallback;
import com.pelvaria.licensing.android.callbacks.GetExportsCallback;
import com.pelvaria.licensing.android.callbacks.LoginCallback;
import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.android.callbacks.NewAccountCallback;
import com.pelvaria.licensing.android.callbacks.SetExportsCallback;
import com.pelvaria.licensing.android.utils.AndroidHostUtils;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.GetExportsEvent;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.LogoutEvent;
import com.pelvaria.licensing.api.bus.events.NewAccountEvent;
import com.pelvaria.licensing.api.bus.events.SetExportsEvent;
import com.pelvaria.licensing.utils.HostUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.RestAdapter;

public class ApiService {

    private final String LOG_TAG = ApiService.class.getSimpleName();

    private LicenseApi mApi;

    private Bus mBus;


    public ApiService(String baseUrl, Bus bus) {
        // requests carry tokens and credentials, so they are not logged
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        // Retrofit builds the LicenseApi implementation at runtime, and every request path is
        // resolved against baseUrl.
        mApi = restAdapter.create(LicenseApi.class);
        mBus = bus;
    }

    public HostUtils hostUtils() {
        return AndroidHostUtils.getInstance();
    }

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // Login posts to the same /activation/activate path as a full activation, but its reply is
        // interpreted by LoginCallback.
        mApi.login(event.login, new LoginCallback());
    }

    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        mApi.logout(event.logoff, new LogoutCallback(event.logoutListener));
    }

    @Subscribe
    public void onActivateEvent(ActivateEvent event) {
        // bTrial selects the trial endpoint. Both branches share ActivateCallback, so subscribers
        // see trial and full activation outcomes through the same events.
        if (event.activateModel.bTrial)
            mApi.trial(event.activateModel, new ActivateCallback());
        else
            mApi.activate(event.activateModel, new ActivateCallback());
    }

    @Subscribe
    public void onCapabilitiesEvent(CapabilitiesEvent event) {
        // event.callback may be null. CapabilitiesCallback runs it once the check ends, on success
        // or failure alike.
        mApi.checkCapability(event.token, event.deviceId, event.name, new CapabilitiesCallback(event.callback));
    }

    @Subscribe
    public void onGetExportsEvent(GetExportsEvent event) {
        mApi.checkExports(event.token, event.deviceId, event.serialNumber, new GetExportsCallback());
    }

    @Subscribe
    public void onSetExportsEvent(SetExportsEvent event) {
        // Although this is a POST, every value travels as a query parameter.
        mApi.updateExports(event.token, event.deviceId, event.serialNumber,event.exportsNumber, new SetExportsCallback());
    }

    @Subscribe
    public void onNewAccount( NewAccountEvent event ) {
        mApi.newAccount( event.newAccount, new NewAccountCallback());
    }

    @Subscribe
    public void onCorelActivateEvent(CorelActivateEvent event) {
        mApi.activateCorel(event.activateModel, new CorelActivateCallback());
    }

}

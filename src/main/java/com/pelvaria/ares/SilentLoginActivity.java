/*
 * Logs in without UI, using the email and password passed as extras. onCreate registers on the bus
 * and posts a LoginEvent, and the response handlers set the result and close. When the returned
 * license can be set, the account details go into the ".LICENSE" preferences that
 * ManageAccountActivity reads, and licensing is finished and then rechecked. Result code 1 marks
 * failure; on success no result is set, so the caller receives the default RESULT_CANCELED.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.squareup.otto.Subscribe;

public class SilentLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// getExtras() is dereferenced directly, so this activity must be started with an extras
		// bundle.
		String email = bundle.getString("email");
		String pwd = bundle.getString("password");
		
		BusProvider.getInstance().register(this);
		BusProvider.getInstance().post(new LoginEvent(email, pwd));
	}
	
	@Subscribe
	public void onLoginFailedEvent(LoginFailedEvent event) {
		// Result 1 marks a failure to the caller.
		setResult(1);
		finish();
	}
	
	@Subscribe
	public void onLoginSussessEvent(LoginSuccessEvent event) {
		LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();

		// Set the license; if it cannot be decoded, report a failure.
		if (!LicensingAndroidUtils.getInstance().setLicenseString(event.response.license)) {
			setResult(1);
			finish();
		} else {
			// Store the account data in the license preferences
			SharedPreferences info = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", MODE_PRIVATE);
			SharedPreferences.Editor editor = info.edit();
			// The same remainingDays value that SilentLicenseCheckActivity stores after a
			// successful activation.
			editor.putInt("remainingDays", Integer.MIN_VALUE);
			editor.putString("licenseType", event.response.licenseType);
			editor.putString("user", event.response.email);
			editor.putString("firstName", event.response.firstName);
			editor.putString("lastName", event.response.lastName);
			editor.putString("intercomEmail", event.response.email);
			editor.putString("intercomAndroidApiKey", event.response.intercomAndroidApiKey);
			editor.putString("intercomAppId", event.response.intercomAppId);
			editor.putBoolean("MDM", true);
			editor.commit();

			// Licensing is finished before checkLicense runs, and the preferences have already
			// been committed above.
			licensingUtils.finishLicensing();
			licensingUtils.checkLicense();
		}
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		
		try {
			BusProvider.getInstance().unregister(this);
		}
		// It may happen that the finish is called twice
		// for the login activity
		catch (IllegalArgumentException e) {
			Log.e("SilentLoginActivity","finish()", e);
		}
	}
}

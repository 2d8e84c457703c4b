/*
 * Activates the license in the background without showing a layout. onCreate registers on the bus
 * and posts an activation event whose kind depends on the product id. The success and failure
 * responses arrive at the @Subscribe methods, which pass them to ActivationSuccess or
 * ActivationFailed. Those choose between a silent login, the login screen, or ending licensing.
 * finish unregisters from the bus.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.squareup.otto.Subscribe;

public class SilentLicenseCheckActivity extends Activity {

	public static final int SILENTLOGIN = 1000095;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration happens before the post, so a response delivered during or after the post
		// reaches this activity.
		BusProvider.getInstance().register(this);
		// The product id picks the event: any value other than 5 sends the stored login token, and
		// 5 sends the fixed key string.
		if (CFxApplication.GetApplication().getProduct() != 5) {
			BusProvider.getInstance().post(new ActivateEvent(null, LicensingAndroidUtils.getInstance().getLoginToken()));
		} else {
			BusProvider.getInstance().post(new CorelActivateEvent("FULLKEY220"));
		}
	}
	
	@Subscribe
	public void onActivateFailedEvent(ActivateFailedEvent event) {
		ActivationFailed(event.response.result);
	}
	
	@Subscribe
	public void onActivateSuccessEvent(ActivateSuccessEvent event) {
		ActivationSuccess(event.response.license);
	}

	/**
	 * Otto dispatches by parameter type, so these overloads receive only their own event types
	 * even though they share names with the handlers above.
	 */
	@Subscribe
	public void onActivateFailedEvent(CorelActivateFailedEvent event) {
		ActivationFailed(event.response.result);
	}

	@Subscribe
	public void onActivateSuccessEvent(CorelActivateSuccessEvent event) {
		ActivationSuccess(event.response.license);
	}

	/**
	 * A silent login needs both email and password; with only one of them the code falls through.
	 * The login screen then also needs an expired license, the disable-licensing flag at 0 and the
	 * show-login flag at 1.
	 */
	private void ActivationFailed(int result) {
		LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();

		int disableLicensing = getResources().getInteger(R.integer.feature_disable_licensing);
		int showLoginOnStartup = getResources().getInteger(R.integer.feature_show_login_on_startup);

		Bundle bundle = getIntent().getExtras();
		String email = null, pwd = null;
		if (bundle != null) {
			 email = bundle.getString("email");
			 pwd = bundle.getString("password");
		}
		
		
		// With given credentials try a silent login, otherwise show the
		// login view if the license is expired and login is enabled.

		if (email!=null  && pwd!=null) {
			Intent newActivity = new Intent(this, SilentLoginActivity.class);
			newActivity.putExtra("email", email);
			newActivity.putExtra("password", pwd);
			// This activity stays open until SilentLoginActivity returns, and onActivityResult
			// then finishes it whatever the result code.
			startActivityForResult(newActivity, SILENTLOGIN);
		} else if (licensingUtils.isExpired() && disableLicensing == 0 && showLoginOnStartup == 1) {
			Intent newActivity = new Intent(this, LoginActivity.class);
			startActivityForResult(newActivity, 0);
			// Because the activity finishes right after starting LoginActivity for result, that
			// result is never delivered here.
			finish();
		} else {
			// Stop waiting for the LicenseActivity
			licensingUtils.finishLicensing();
			finish();
		}
	}

	/**
	 * If the license cannot be set and the login flags allow it, LoginActivity is started;
	 * otherwise licensing is finished. On success, remainingDays is stored as Integer.MIN_VALUE
	 * before licensing is finished. Every path ends in finish.
	 */
	private void ActivationSuccess(String  license) {
		LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();

		// Set the license; if it cannot be decoded, show the login view
		// or stop licensing.
		if (!LicensingAndroidUtils.getInstance().setLicenseString(license)) {
			int disableLicensing = getResources().getInteger(R.integer.feature_disable_licensing);
			int showLoginOnStartup = getResources().getInteger(R.integer.feature_show_login_on_startup);
			if (disableLicensing == 0 && showLoginOnStartup == 1) {
				Intent newActivity = new Intent(this, LoginActivity.class);
				startActivityForResult(newActivity, 0);
			} else {
				// Stop waiting for the LicenseActivity
				licensingUtils.finishLicensing();
			}
		} else {
			SharedPreferences info = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", MODE_PRIVATE);
			SharedPreferences.Editor editor = info.edit();
			// SilentLoginActivity writes this same remainingDays value when it succeeds.
			editor.putInt("remainingDays", Integer.MIN_VALUE);
			editor.commit();

			// Stop waiting for the LicenseActivity
			licensingUtils.finishLicensing();
		}
		finish();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == SILENTLOGIN) {
			finish();
		}
	}

	@Override
	public void finish() {
		// Unregistering happens after super.finish; on a second call the object is no longer
		// registered, so Otto throws IllegalArgumentException, which is caught and logged here.
		super.finish();
		
		try {
			BusProvider.getInstance().unregister(this);
		}
		// It may happen that the finish is called twice
		// for the login activity
		catch (IllegalArgumentException e) {
			Log.e("SilentLicenseCheck", "finish()", e);
		}
	}
}

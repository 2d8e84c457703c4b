/*
 * Shows the user's account and license state and handles sign-in and sign-out. onCreate counts the
 * user as logged in when LicensingAndroidUtils has a login token, reads the name and email from
 * the ".LICENSE" preferences, and labels the license type and remaining days. Sign-out goes
 * through the static logout. For trial or expired licenses it clears the license locally.
 * Otherwise it posts a LogoutEvent on the bus and clears the license only when the callback
 * reports no error. deleteLicenseAndFinish then either opens the login screen or resets the
 * browser, depending on a resource flag.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LogoutEvent;
import com.pelvaria.licensing.utils.LicensingUtils;

public class ManageAccountActivity extends Activity {

/*
* ************************************************
* * Activity Life Cycle
* ************************************************
* */

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// if the application is not initialized yet, finish
		if (!CFxApplication.GetApplication().IsInitialized()) {
			finish();
			return;
		}
		
		CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Account Details");
		setContentView(R.layout.license_manage_account);

        TextView logo = (TextView) findViewById(R.id.tv_logo);
        logo.setText(R.string.my_account);
        LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
        // Called before the token, license type, expiry and remaining days are read further down
        // in onCreate.
        licensingUtils.checkLicense();

        Button btnManageAccount = (Button) findViewById(R.id.btnManageAccount);
        btnManageAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Manage Account");
                Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", getResources().getString(R.string.license_url_login));
                intent.putExtra("title", getResources().getString(R.string.licensing_manage_account));

                startActivity(intent);
            }
        });

        // A token counts as logged in only when it is non-null and non-empty, so an empty string
        // is treated the same as no token.
        boolean loggedIn = false;
        String token = licensingUtils.getLoginToken();
        if (token != null && !token.isEmpty()) {
            loggedIn = true;
        }

        Button btnSignOut = (Button) findViewById(R.id.btnSignOut);
        // The anonymous listener can only capture an effectively final value, so the login state
        // is fixed when the screen is created and the button keeps that behavior until the
        // activity is recreated.
        final boolean finalLoggedIn = loggedIn;
        btnSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is sent to LoginActivity and this screen closes; a logged-in
                // user goes through logout, with the clicked view's context cast to the Activity.
                if (finalLoggedIn == false) {
                    Intent intent = new Intent(v.getContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    logout((Activity)v.getContext());
				}
            }
        });

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView remainingDays = (TextView)findViewById(R.id.remainingDays);
		TextView mail = (TextView)findViewById(R.id.tv_mail);
		TextView userName = (TextView)findViewById(R.id.tv_user_name);
		TextView licenseStatus = (TextView)findViewById(R.id.tv_license_status);

		// SilentLoginActivity writes user, firstName, lastName and licenseType into this same
		// preferences file; any missing key reads as an empty string.
		SharedPreferences info = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", MODE_PRIVATE);
		String email = info.getString("user", "");
		String firstName = info.getString("firstName", "");
		String lastName = info.getString("lastName", "");
		
		if (loggedIn) {
			mail.setText(email);
			// If both names are missing, this shows a single space.
			userName.setText(firstName + " " + lastName);
			btnManageAccount.setEnabled(true);
			btnManageAccount.setAlpha(1.0f);
            btnSignOut.setText(R.string.licensing_logout);
            btnSignOut.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signout, 0, 0, 0);
		} else {
			mail.setText(R.string.licensing_unreg_user);
			userName.setText("");
			// When logged out, the manage button is disabled and dimmed to 0.7 alpha, and the
			// sign-out button becomes a login button with the sign-in icon.
			btnManageAccount.setEnabled(false);
			btnManageAccount.setAlpha(0.7f);
            btnSignOut.setText(R.string.licensing_login);
            btnSignOut.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signin, 0, 0, 0);
		}

        int remainingDaysValue;
        // Trial and expired licenses count down with GetRemainingDays, and all other licenses use
        // GetRemainingSubscriptionDays; an expired license that is not a trial is labeled as
        // simple mode.
        if (licensingUtils.getLicenseType() == LicensingAndroidUtils.LicenseType.TRIAL || licensingUtils.isExpired()) {
			if(licensingUtils.getLicenseType() == LicensingAndroidUtils.LicenseType.TRIAL){
				licenseStatus.setText(R.string.licensing_trial);
			} else {
                licenseStatus.setText(R.string.licensing_simple_mode);
			}
			remainingDaysValue = licensingUtils.GetRemainingDays();
        }
		else {
			String options = licensingUtils.getOptions();
			// Options ending in NFR or EDU reveal the extra type label; any other options leave
			// that label as the layout defines it.
			if (options != null) {
				TextView licensingEduNfrOrNormal = (TextView)findViewById(R.id.tv_license_invoice_type);
				if (options.endsWith("NFR")) {
					licensingEduNfrOrNormal.setVisibility(View.VISIBLE);
					licensingEduNfrOrNormal.setText(R.string.licensing_nfr);
				} else if (options.endsWith("EDU")) {
					licensingEduNfrOrNormal.setVisibility(View.VISIBLE);
					licensingEduNfrOrNormal.setText(R.string.licensing_edu);
				}
			}
			String licenseType = info.getString("licenseType", "");
			// licenseType comes from the preferences, not from the licensing utils, and only the
			// exact value "ANNUAL" gets the annual label.
			if (licenseType.equals("ANNUAL")){
				licenseStatus.setText(R.string.licensing_annual);
			}else{
				licenseStatus.setText(R.string.licensing_active);
			}
			remainingDaysValue = licensingUtils.GetRemainingSubscriptionDays();
        }

        // The count is shown as a number, except that 0 becomes "< 1" and an expired license
        // always shows the infinity sign; for example 5 shows "5", 0 shows "< 1", and an expired
        // license shows "∞".
        String remainingDaysString = String.valueOf(remainingDaysValue);
        if (remainingDaysValue == 0) {
            remainingDaysString = "< 1";
        }
        if (licensingUtils.isExpired()) {
            remainingDaysString = "\u221e";
        }
		String remainingTime;
		// The singular string is used only for exactly 1 day on a license that has not expired; 0,
		// 2 or more, and any expired license all use the plural string.
		if (licensingUtils.isExpired() || remainingDaysValue != 1) {
			remainingTime = String.format(CFxApplication.GetApplication().getResources().getString(R.string.licensing_days_remaining), remainingDaysString);
		} else {
			remainingTime = String.format(CFxApplication.GetApplication().getResources().getString(R.string.licensing_day_remaining), remainingDaysString);
		}
        remainingDays.setText(remainingTime);
	}

	/**
	 * Trial or expired licenses are deleted locally without a server call. Otherwise the loading
	 * dialog is shown and a LogoutEvent carrying the current token is posted. Its listener
	 * dismisses the dialog, then either shows the error message or deletes the license and
	 * finishes. The activity is used again inside the callback, so it must still be usable when
	 * the result arrives.
	 */
	public static void logout (final Activity activity) {
        LicensingAndroidUtils licenseUtils = LicensingAndroidUtils.getInstance();

        if (licenseUtils.getLicenseType() == LicensingAndroidUtils.LicenseType.TRIAL || licenseUtils.isExpired()) {
            deleteLicenseAndFinish(activity);
        } else {

            // Unlinking happens only when this feature integer is at least 1 and the connection
            // exists and is linked.
            int flag_use_kudo = activity.getResources().getInteger(R.integer.feature_cloud_areskudo);
            // Unlink AresKudo before logging out
            if (flag_use_kudo >= 1) {
                CFxAresKudoConnection aresKudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
                if (aresKudo != null) {
                    if (aresKudo.IsLinked()) {
                        aresKudo.Unlink();
                    }
                }
            }

            LicensingAndroidUtils.getInstance().showLoadingDialog(activity);
			CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Log Out");
            BusProvider.getInstance().post(new LogoutEvent(licenseUtils.getLoginToken(), new LogoutCallback.OnLogoutListener() {
                @Override
                public void onResult(String errorMessage) {
                    LicensingAndroidUtils.getInstance().dismissLoadingDialog(activity);
                    if (errorMessage != null) {
                        LicensingAndroidUtils.showErrorMessage(errorMessage, activity);
                    } else {
                        deleteLicenseAndFinish(activity);
                    }
                }
            }));
        }
    }

    /**
     * The three deletions short-circuit: if deleting the license fails, the token and capabilities
     * are not attempted and the error string is shown. Only when all three succeed are the
     * kudo_cap preference, the kudo capability and mKudoMessageLocked reset.
     */
    public static void deleteLicense (Activity activity) {
        LicensingUtils licensingUtils = LicensingUtils.getInstance();
        LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        if (!licensingAndroidUtils.deleteLicense() || !licensingAndroidUtils.deleteLoginToken() || !licensingAndroidUtils.deleteCapabilities()) {
            String error = browser.getResources().getString(R.string.licensing_delete_error);
            LicensingAndroidUtils.showErrorMessage(error, activity);

        } else {
            SharedPreferences info = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", MODE_PRIVATE);
            SharedPreferences.Editor editor = info.edit();
            editor.remove("kudo_cap");
            // commit writes synchronously, so the preference is gone before the capability cleanup
            // below runs.
            editor.commit();
            
            browser.LogoutIntercom();
            
            // Remove the kudo capability together with the license
            if(CFxCapabilities.getInstance().HasCapability("arestouch.areskudo")){
            	CFxCapabilities.getInstance().RemoveCapability("arestouch.areskudo");
            }


            licensingUtils.mKudoMessageLocked = false;
        }
    }

    /**
     * The navigation below runs even when deleteLicense has shown its error. With the
     * login-on-startup flag equal to 1, the login screen opens and licensing is marked as
     * unfinished; otherwise the browser is reset. Only a ManageAccountActivity is finished, so a
     * caller from another screen stays open.
     */
    static void deleteLicenseAndFinish (Activity activity) {
        deleteLicense(activity);

        boolean isBoot = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_show_login_on_startup) == 1;
        if (isBoot) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            LicensingAndroidUtils.getInstance().unFinishLicensing();
        } else {
            CFxApplication.GetApplication().GetBrowser().Reset();
        }

        if (activity instanceof ManageAccountActivity) {
            activity.finish();
        }
    }

	@Override
    public void onPause() {
        super.onPause();
        // Zero enter and exit animations remove the transition when this screen is left.
        overridePendingTransition(0, 0); 
    }
}

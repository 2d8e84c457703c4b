/*
 * Runs the account login screen: it checks the typed email and password, posts a LoginEvent on the
 * shared bus and waits for the success or failure event handled below. On success it stores the
 * license and profile values in the package's ".LICENSE" preferences, restarts the Intercom
 * session, ends licensing and closes. Resource flags choose between a startup layout, with
 * optional subscribe and simple-mode buttons, and a plain layout with a back button. The subscribe
 * path makes sure in-app billing is set up and its inventory loaded, then opens a purchase screen
 * for request code 100002, whose RESULT_OK closes this screen.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaria.inappbilling.util.IabResult;
import com.pelvaria.inappbilling.util.Inventory;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.squareup.otto.Subscribe;

import java.util.Objects;

public class LoginActivity extends Activity {

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    /**
     * Bus registration below must stay paired with the unregister in finish() or onDestroy(), or
     * events would reach a dead activity.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CFxApplication.GetApplication().IsInitialized()) {
            finish();
            return;
        }
        // Registration makes the two @Subscribe login handlers receive bus events. It is undone in
        // finish(), or in onDestroy() when the screen is destroyed without finishing. finish()
        // also runs on the early exit above, before any registration; the
        // exception thrown there is caught in finish().
        BusProvider.getInstance().register(this);
        setContentView(R.layout.license_login);

        // Keeps the soft keyboard closed when the screen opens even though the email field may
        // take focus.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mEmailView = (AutoCompleteTextView) findViewById(R.id.licensing_login_email);
        mPasswordView = (EditText) findViewById(R.id.licensing_login_password);

        // Mode 0 is MODE_PRIVATE. The same preferences file is written again in
        // onLoginSussessEvent, which stores "user" and resets "MDM" to false.
        final SharedPreferences sp = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName()+".LICENSE", 0);
        String lastUser = sp.getString("user", "");
        // With the "MDM" flag set, the last user is not prefilled and the email field stays empty.
        if (!sp.getBoolean("MDM", false))
            mEmailView.setText(lastUser);

        final TextView forgot_password = (TextView) findViewById(R.id.licensing_login_forgot_password);
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Reset Password");

                // The reset page opens inside the app's web view, which reads the "url" and
                // "title" extras.
                final Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                String url = getResources().getString(R.string.license_url_password);
                intent.putExtra("url", url);
                intent.putExtra("title", getResources().getString(R.string.licensing_reset_password));
                startActivity(intent);
            }
        });

        final ImageButton btnShowPassword = (ImageButton) findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the transformation method moves the cursor, so the selection is saved
                // here and restored after the switch.
                int start = mPasswordView.getSelectionStart();
                int end = mPasswordView.getSelectionEnd();
                // Compared by reference with the shared singleton: masked text becomes plain and
                // the icon changes to hidepass, and any other state goes back to masked with
                // showpass.
                if (mPasswordView.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    btnShowPassword.setBackgroundResource(R.drawable.hidepass);
                } else {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    btnShowPassword.setBackgroundResource(R.drawable.showpass);
                }
                mPasswordView.setSelection(start, end);
            }
        });

        // This is the same view as mPasswordView, looked up a second time.
        final EditText passwordText = (EditText) findViewById(R.id.licensing_login_password);

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Sign-in starts on the keyboard's Search or Done action, or on a hardware Enter
                // press (key down only, so one press does not fire twice). Returning true consumes
                // the event.
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    sighIn();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = (Button) findViewById(R.id.btnSignin);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sighIn();
            }
        });

        final Button subscribeButton = (Button)findViewById(R.id.btn_subscribe);
        final Button simpleMode = (Button)findViewById(R.id.btn_simplemode);
        final Resources res = getResources();
        int showLogin = res.getInteger(R.integer.feature_show_login_on_startup);
        // A value of 1 selects the startup layout: no toolbar, with subscribe and simple mode each
        // shown only when its own flag is 1.
        if (showLogin == 1) {
            findViewById(R.id.page_toolbar1).setVisibility(View.GONE);
            // Kept as a local because inside the anonymous listener "this" would mean the
            // listener, not the activity.
            final Context loginActivity = this;
            int enableIAP = res.getInteger(R.integer.feature_enable_iap);
            if (enableIAP == 1){
                subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Subscribe");
                        RecheckBillingSetupAndOpenSubscriptionPage((Activity)loginActivity);
                    }
                });
            }else{
                subscribeButton.setVisibility(View.GONE);
            }

            int simpleModeEnable = res.getInteger(R.integer.feature_simple_mode);
            if (simpleModeEnable == 1){
                simpleMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast assumes the button's context is this activity. Licensing is
                        // ended before the screen closes, so finish() sees it as finished and
                        // resets the browser.
                        Context context = v.getContext();
                        LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
                        licensingUtils.finishLicensing();
                        ((LoginActivity)context).finish();
                    }
                });
            }else{
                simpleMode.setVisibility(View.GONE);
            }

            // The "or" separator is only useful when at least one alternative button is shown.
            if (enableIAP != 1 && simpleModeEnable != 1) {
                TextView orText = (TextView) findViewById(R.id.textViewOr);
                orText.setVisibility(View.GONE);
            }

        }else
        {
            // Outside startup mode the screen acts as a dialog-like page: back closes it and all
            // alternative sign-up options are hidden.
            Button back = (Button) findViewById(R.id.btn_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            TextView tvLogo = (TextView) findViewById(R.id.tv_logo);
            String logoText = getResources().getString(R.string.licensing_login_title);
            tvLogo.setText(logoText);
            subscribeButton.setVisibility(View.GONE);
            simpleMode.setVisibility(View.GONE);
            findViewById(R.id.textViewOr).setVisibility(View.GONE);
        }


        forgot_password.setPaintFlags(forgot_password.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView textViewPrivacy = (TextView)findViewById(R.id.btn_privacy);
        textViewPrivacy.setPaintFlags(textViewPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView textViewTerms = (TextView)findViewById(R.id.btn_terms_of_use);
        textViewTerms.setPaintFlags(textViewTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }


    /**
     * When billing setup has not finished, two listeners are chained and setup is started. A
     * failed setup shows an error with the response code. A failed inventory query shows the same
     * error, and a successful one opens the subscription page. With setup already finished the
     * page opens at once.
     */
    public static void RecheckBillingSetupAndOpenSubscriptionPage(final Activity parent)
    {
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        final Resources res = CFxApplication.GetApplication().getResources();
        boolean iabInitialized = billing.setupFinished;
        if (!iabInitialized) {

            CFxBilling.ExtensionOnIabSetupFinishedListener onIabSetupFinishedListener = Objects.requireNonNull(billing).new ExtensionOnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Success needs no extra step here. Either way the base listener is still
                    // called after the failure message.
                    if (result.isSuccess() && billing.mHelper != null) {
                    } else {
                        String msg = String.format(res.getString(R.string.licensing_iap_subscription_not_available),
                                result.getResponse());
                        LicensingAndroidUtils.showErrorMessage(msg, parent);
                    }
                    super.onIabSetupFinished(result);
                }
            };

            onIabSetupFinishedListener.setQueryInventoryFinishedListener(
                    Objects.requireNonNull(billing).new FxQueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // The base listener handles the result first, before the page is
                            // opened from it.
                            super.onQueryInventoryFinished(result, inventory);
                            if (result.isFailure()) {
                                String msg = String.format(res.getString(R.string.licensing_iap_subscription_not_available),
                                        result.getResponse());
                                LicensingAndroidUtils.showErrorMessage(msg, parent);
                            } else {
                                LoginActivity.openSubscriptionPage(parent);
                            }
                        }
                    });

            billing.mHelper.startSetup(onIabSetupFinishedListener);
        }else {
            LoginActivity.openSubscriptionPage(parent);
        }
    }

    /**
     * Checks that product details match the number of configured product ids before launching.
     * With two or more ids both monthly and annual details must exist, and with exactly one only
     * monthly. For example, two ids with the annual details missing gives the "products not
     * available" dialog. With zero ids the check passes and the single-product screen opens.
     */
    private static void openSubscriptionPage(Activity activity) {
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        boolean productIDsAvailable = true;
        if (billing != null && billing.productIds.size() > 1) {
            if (billing.getProductMonthly()==null || billing.getProductAnnual()==null)
                productIDsAvailable = false;
        }else if (billing != null && billing.productIds.size() == 1){
            if (billing.getProductMonthly()==null)
                productIDsAvailable = false;
        }
        if (billing==null || !productIDsAvailable) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.licensing_key_error);
            // A null billing object gets a different message from missing products, so the user
            // sees which part is unavailable.
            if (billing==null)
                alert.setMessage(R.string.licensing_iap_service_not_available);
            else
                alert.setMessage(R.string.licensing_iap_products_not_available);
            alert.setPositiveButton(R.string.ok, null);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.create().show();
        } else
        {

            // Several products use the plan chooser, a single product the product info screen.
            // Both use request code 100002, which LoginActivity's onActivityResult treats as
            // finished on RESULT_OK.
            if (billing.productIds.size() > 1)
            {
                Intent intent = new Intent(activity, CFxPurchaseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(intent, 100002);
            } else {
                Intent intent = new Intent(activity, ProductInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(intent, 100002);
            }
        }
    }

    public void sighIn() {
        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        if (email.isEmpty())
        {
            showErrorMessage(getResources().getString(R.string.licensing_email_required));
            return;
        }

        if (password.isEmpty())
        {
            showErrorMessage(getResources().getString(R.string.licensing_pw_required));
            return;
        }

        if (!isValidEmail(email))
        {
            showErrorMessage(getResources().getString(R.string.licensing_email_incorrect));
            return;
        }

        LicensingAndroidUtils.getInstance().showLoadingDialog(this);
        CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Log In");

        BusProvider.getInstance().post(new LoginEvent(email, password));

        // Hides the keyboard again so it does not cover the loading dialog.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Subscribe
    public void onLoginFailedEvent(LoginFailedEvent event) {
        // Skips all UI work when the screen is already closing, as an event can arrive after
        // finish() has begun.
        if (!isFinishing()) {
            LicensingAndroidUtils.getInstance().dismissLoadingDialog(this);
            final Resources res = getResources();
            res.getInteger(R.integer.feature_enable_iap);
            CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "Log In", "Failed");
            // The message text comes from the server response carried by the event.
            showErrorMessage(event.response.message);
        }
    }

    @Subscribe
    public void onLoginSussessEvent(LoginSuccessEvent event) {
        if (!isFinishing())
        {
            LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
            licensingUtils.dismissLoadingDialog(this);
            // When the license string is rejected, both the license and the login token are
            // deleted, so no partial login stays stored.
            boolean isLicenseSet = licensingUtils.setLicenseString(event.response.license);
            CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "Log In", "Success");
            if (!isLicenseSet)
            {
                showErrorMessage(getResources().getString(R.string.licensing_error_validation_signature));
                licensingUtils.deleteLicense();
                licensingUtils.deleteLoginToken();
            }else {
                SharedPreferences sp = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName()+".LICENSE", 0);
                SharedPreferences.Editor edit = sp.edit();
                // Integer.MIN_VALUE is written as the stored remaining-days value on every
                // successful login.
                int remainingDays = Integer.MIN_VALUE;
                edit.putInt("remainingDays",remainingDays);
                edit.putString("licenseType", event.response.licenseType);
                // The email as typed is saved so the next visit can prefill it, and MDM is cleared
                // so that prefill is allowed.
                edit.putString("user", mEmailView.getText().toString());
                edit.putString("firstName", event.response.firstName);
                edit.putString("lastName", event.response.lastName);
                edit.putString("intercomEmail", event.response.email);
                edit.putString("intercomAndroidApiKey", event.response.intercomAndroidApiKey);
                edit.putString("intercomAppId", event.response.intercomAppId);
                edit.putBoolean("MDM",false);
                // commit() writes synchronously, so the values are on disk before the Intercom
                // steps read them.
                edit.commit();
                CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                if (browser != null)
                {
                    // The Intercom values are written and committed again after LogoutIntercom and
                    // before LoginIntercom, so they are in storage when the new session starts.
                    browser.LogoutIntercom();
                    edit.putString("intercomEmail", event.response.email);
                    edit.putString("intercomAndroidApiKey", event.response.intercomAndroidApiKey);
                    edit.putString("intercomAppId", event.response.intercomAppId);
                    edit.commit();
                    browser.LoginIntercom();
                }

                // Licensing is ended before finish() so that finish() sees it as finished and
                // resets the browser.
                licensingUtils.finishLicensing();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Registers with the bus again on return from a child screen. An
            // IllegalArgumentException from the bus is logged and ignored, so the result handling
            // below still runs.
            BusProvider.getInstance().register(this);
        } catch (IllegalArgumentException e) {
            Log.e(LoginActivity.class.getSimpleName(), "onActivityResult()", e);
        }

        // Codes 100002 (purchase screens) and 100003 closing with RESULT_OK end this screen too.
        // Every other result goes to the default handling.
        if (requestCode == 100003 || requestCode == 100002)
        {
            if (resultCode == RESULT_OK)
                finish();
            else
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // Unregistering here, not only in onDestroy, stops bus events from reaching the screen
        // while it closes. An error from a screen that never registered is logged and ignored.
        super.finish();

        try {
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e(LoginActivity.class.getSimpleName(), "finish()", e);
        }

        // The browser is reset only after licensing has been ended, as on successful login or
        // simple mode, and not when the user just backs out.
        if (LicensingAndroidUtils.getInstance().isLicensingFinished()) {
            CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            if (browser != null) {
                browser.Reset();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A finishing activity was already unregistered in finish(), so only a destroy without
        // finish (such as a configuration change) unregisters here.
        if (!isFinishing()) {
            try {
                BusProvider.getInstance().unregister(this);
            } catch (IllegalArgumentException e) {
                Log.e(LoginActivity.class.getSimpleName(), "onDestroy()", e);
            }
        }
        super.onDestroy();
    }

    // Error message
    public void showErrorMessage(String message) {
        LicensingAndroidUtils.showErrorMessage(message, this);
    }

    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // RESULT_FIRST_USER tells the caller the user backed out, as opposed to RESULT_OK.
                // In startup mode the browser activity is finished as well.
                setResult(RESULT_FIRST_USER);
                if (CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_show_login_on_startup) == 1) {
                    CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                    if (browser != null)
                        browser.finish();
                }
                finish();
        }
        // Every key, Back included, still goes to the base handler after the screen is closed.
        return super.onKeyDown(keyCode, event);
    }

    public void onTermsOfUseClicked(View view)
    {
        // The terms page is a bundled asset chosen by the app's language value, so each language
        // needs its own messages folder.
        String url = "file:///android_asset/Support/messages/"+CFxApplication.GetApplication().GetLanguage()+"/Terms_of_Use.html";


        final Intent intent = new Intent(view.getContext(), CFxWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("url", url);
        intent.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));
        startActivity(intent);
    }

    public void onPrivacyClicked(View view)
    {
        // The privacy URL opens in an outside app through ACTION_VIEW. If no app can handle it,
        // ActivityNotFoundException is caught and an error dialog is shown.
        try {
            String url = getResources().getString(R.string.privacy_url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getResources().getString(R.string.licensing_internal_error) + ".");
            alert.setTitle(R.string.licensing_key_error);
            alert.setPositiveButton(R.string.ok, null);
            alert.show();
        }
    }
}

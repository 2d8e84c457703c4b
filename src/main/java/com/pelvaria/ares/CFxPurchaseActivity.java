/*
 * Shows the subscription plan screen and starts a purchase from it. On creation it fills the
 * header, the description and the monthly and annual price and title views from the billing
 * products exposed by LicensingAndroidUtils, and wires the back button. The public handlers that
 * take a View swap the plan description, open the terms, EULA or privacy pages, or buy the
 * selected plan's SKU through CFxBilling.buyPremium. The purchase outcome comes back through
 * onActivityResult. There the billing object consumes the result, and once a purchase is recorded
 * the screen returns RESULT_OK, clears any stored login-token license, finishes licensing and
 * closes. The back key and the back button both end with RESULT_CANCELED.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxPurchaseActivity extends Activity {
	final static private String TAG = "CFxPurchaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  setContentView(R.layout.purchase);
		  // When the application reports it is not initialized, the screen closes at once, and no
		  // analytics, billing or view setup below runs.
		  if(!CFxApplication.GetApplication().IsInitialized()){
				finish();
				return;
			}
        CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing","User Action","Subscription Plans Screen");

	      Resources resources = getResources();
	      String headerString = resources.getString(R.string.licensing_iap_head);
	      // The header resource is a format string, and the application name fills its
	      // placeholder.
	      headerString = String.format(headerString, resources.getString(R.string.app_name));
	      ((TextView) findViewById(R.id.tvHead)).setText(headerString);
	      
	      String descrString = resources.getString(R.string.licensing_iap_descr1);
	      descrString = String.format(descrString, resources.getString(R.string.app_name));
          // The description is parsed as HTML but then shown through toString, so only its plain
          // text reaches the view and any styling spans are dropped.
          CharSequence cs = Html.fromHtml(descrString);
	      ((TextView) findViewById(R.id.tvDescr1)).setText(cs.toString());
	      String template = resources.getString(R.string.licensing_iap_monthly_price);
          LicensingAndroidUtils lAU = LicensingAndroidUtils.getInstance();
          // Each price template is formatted with the price string of the billing product, and the
          // product's title goes into the matching label.
          String monthlyPrice = String.format(template, lAU.GetBilling().getProductMonthly().getPrice());
          ((TextView) findViewById(R.id.tvPriceMonthly)).setText(monthlyPrice);
          ((TextView) findViewById(R.id.tvMonthly)).setText(lAU.GetBilling().getProductMonthly().getTitle());
          template = resources.getString(R.string.licensing_iap_annual_price);
          String annualPrice = String.format(template, lAU.GetBilling().getProductAnnual().getPrice());
          ((TextView) findViewById(R.id.tvPriceAnnual)).setText(annualPrice);
          ((TextView) findViewById(R.id.tvAnnual)).setText(lAU.GetBilling().getProductAnnual().getTitle());
        ((TextView)findViewById(R.id.tv_logo)).setText(getResources().getString(R.string.licensing_iap_subscribe2));

		  ((Button)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              // The back button takes the same path as the hardware back key, returning
              // RESULT_CANCELED to the caller.
              cancel();
          }
      });
	      
	  }

	@Override
	protected void onStart() {
    super.onStart();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Passing zero for both animations removes the transition when this screen leaves the
		// foreground.
		overridePendingTransition(0,0);
	}

    /**
     * Buys the monthly SKU when rbMonthly is checked and the annual SKU in every other case, so
     * the annual plan is bought whenever the monthly button is not checked.
     */
    public void onBuyButtonClicked(View view) {
        RadioButton rb_monthly = (RadioButton)findViewById(R.id.rbMonthly);
        CFxBilling iap = LicensingAndroidUtils.getInstance().GetBilling();
        String monthly_product_id = iap.getProductMonthly().getSku();
        String annual_product_id = iap.getProductAnnual().getSku();
        iap.buyPremium(this,rb_monthly.isChecked()?monthly_product_id:annual_product_id);
    }

    /**
     * Makes sure the monthly button is checked, then replaces the plan description with the
     * monthly text.
     */
    public void onRbMonthlyClicked(View view) {
        RadioButton rb_monthly = (RadioButton)findViewById(R.id.rbMonthly);
        if(!rb_monthly.isChecked())
            rb_monthly.setChecked(true);

        TextView tv_descr = (TextView)findViewById(R.id.tvDescr2);
        tv_descr.setText(getResources().getString(R.string.licensing_iap_descr_monthly));
    }

    /**
     * Makes sure the annual button is checked, then replaces the plan description with the annual
     * text.
     */
    public void onRbAnnualClicked(View view) {
        RadioButton rb_annual = (RadioButton)findViewById(R.id.rbAnnual);
        if(!rb_annual.isChecked())
            rb_annual.setChecked(true);
        TextView tv_descr = (TextView)findViewById(R.id.tvDescr2);
        tv_descr.setText(getResources().getString(R.string.licensing_iap_descr_annual));
    }

    public void onTermsOfUseClicked(View view) {
        String LocaleString = CFxApplication.GetApplication().GetLanguage();
        String url = "file:///android_asset/Support/messages/" + LocaleString + "/Terms_of_Use.html";
        Intent intent = new Intent(view.getContext(), CFxWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("url", url);
        intent.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));
        startActivity(intent);
    }

    public void onEulaClicked(View view) {
        String LocaleString = CFxApplication.GetApplication().GetLanguage();
        // Uses the same asset layout as the terms page, with Eula.html in the language folder.
        String url = "file:///android_asset/Support/messages/" + LocaleString + "/Eula.html";
        Intent intent = new Intent(view.getContext(), CFxWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("url", url);
        intent.putExtra("title", getResources().getString(R.string.licensing_iap_eula));
        startActivity(intent);
    }


    public void onPrivacyClicked(View view) {
        // The privacy URL opens in whatever app handles ACTION_VIEW. If no app can handle it, an
        // error dialog is shown instead of letting the exception end the activity.
        try {
            String url = getResources().getString(R.string.privacy_url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch(ActivityNotFoundException ex) {
            ex.printStackTrace();
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(view.getContext());
            dlgAlert.setMessage(getResources().getString(R.string.licensing_internal_error) + ".");
            dlgAlert.setTitle(R.string.licensing_key_error);
            dlgAlert.setPositiveButton(R.string.ok, null);
            dlgAlert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        // handleActivityResult returns false for results that are not billing results, and only
        // those are passed to the default handling.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if(billing.mPurchase!=null) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);


            LicensingAndroidUtils lau = LicensingAndroidUtils.getInstance();
            String serial = lau.getLoginToken();
            // A login token that is non-null and non-empty counts as an existing license, and that
            // license is deleted before licensing is finished and the screen closes.
            boolean has_license = (serial != null && !serial.isEmpty());
            if (has_license)
                ManageAccountActivity.deleteLicense(this);
            lau.finishLicensing();
            finish();
        }
    }

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent msg) {
		// The back key cancels, but super.onKeyDown still runs afterwards, so the default back
		// handling also applies to the finishing activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Sets RESULT_CANCELED with an empty intent so the caller can tell a cancellation from a
	 * purchase, then closes.
	 */
	public void cancel(){
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		Log.d(TAG, ": cancel buying premium");
        finish();
	}
}

/*
 * Shows a subscription offer. It fills the step, heading, description and monthly price texts from
 * string resources and the billing product, and underlines the terms and privacy labels. The
 * public on...Clicked methods take a View, which matches Android's layout onClick signature.
 * Subscribing opens ConfirmSubscription with request code 100003, and an OK result from it is
 * passed back to this screen's caller before closing.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class ProductInfo extends Activity {
	
	@SuppressWarnings("unused")
	private static String TAG = "ProductInfo";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_product_info);

		// if the application is not initialized yet, finish
		if (!CFxApplication.GetApplication().IsInitialized()) {
			finish();
			return;
		}

		CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Subscription Information Screen");

		// We fill all the Information from the Product Information to
		// the layout.
		Resources res = getResources();
		// The step number is always 1; the formatted string is parsed as HTML so any markup in the
		// resource is rendered.
		String tvStepText = String.format(res.getString(R.string.licensing_iap_step), 1);
		TextView tvStep = (TextView) findViewById(R.id.tvStep);
		tvStep.setText(Html.fromHtml(tvStepText));

		String tvHeadText = String.format(res.getString(R.string.licensing_iap_head), res.getString(R.string.app_name));
		TextView tvHead = (TextView) findViewById(R.id.tvHead);
		tvHead.setText(tvHeadText);

		String text = String.format(res.getString(R.string.licensing_iap_descr1), res.getString(R.string.app_name));
		TextView tvDescr1 = (TextView) findViewById(R.id.tvDescr1);
		// toString drops the HTML styling and keeps only the plain text with entities resolved.
		tvDescr1.setText(Html.fromHtml(text).toString());

		LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
		// The price comes from the billing object's monthly product and is inserted into the
		// format string.
		String price = String.format(res.getString(R.string.licensing_iap_monthly_price), licensingUtils.GetBilling().getProductMonthly().getPrice());
		TextView tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvPrice.setText(price);

		TextView logo = (TextView) findViewById(R.id.tv_logo);
		// Clears the header title, so this screen shows no title text.
		logo.setText("");
		
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tos =(TextView) findViewById(R.id.btnTermsOfUse);
		// OR-ing in the underline flag keeps the paint flags that are already set.
		tos.setPaintFlags(tos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TextView privacy =(TextView) findViewById(R.id.btnPrivacy);
		privacy.setPaintFlags(privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0); 
    }
	
	public void onTermsOfUseClicked(View v) {
		// The terms page is a bundled asset, picked from a folder named by the app's language, and
		// is shown in the in-app web view.
		String terms_name = "file:///android_asset/Support/messages/"+ CFxApplication.GetApplication().GetLanguage() +"/Terms_of_Use.html";
		Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("url", terms_name);
		intent.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));
		
		startActivity(intent);		
	}
	
	/**
	 * Opens the privacy URL in whichever app handles ACTION_VIEW; if no app can,
	 * ActivityNotFoundException is caught and an internal-error dialog is shown instead.
	 */
	public void onPrivacyClicked(View v) {
		try {
			
			String privacy_url = getResources().getString(R.string.privacy_url);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url));
			startActivity(browserIntent);
		
		} catch (ActivityNotFoundException e) {

			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.licensing_internal_error) + ".");
			builder.setTitle(R.string.licensing_key_error);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}
	}
	
	public void onSubscribeButtonClicked(View v) {
		Intent newActivity = new Intent(v.getContext(), ConfirmSubscription.class);
		newActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// This request code must match the one checked in onActivityResult.
		startActivityForResult(newActivity, 100003);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for this request closes the offer, handing RESULT_OK to the caller
		// with an empty Intent; any other result leaves the screen open.
		if (requestCode == 100003) {
			if (resultCode == RESULT_OK) {
				setResult(resultCode, new Intent());
                finish();
                return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen explicitly, and the default key handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

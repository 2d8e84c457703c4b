/*
 * Shows a confirmation screen for the monthly subscription, with the product title, price and a
 * date 30 days ahead taken from the billing product details. Tapping subscribe starts the
 * purchase. The billing object reads the returned result first in onActivityResult. After a
 * completed purchase the screen reports RESULT_OK, deletes any stored license of a logged-in user,
 * ends licensing and closes.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvaria.inappbilling.util.SkuDetails;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConfirmSubscription extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving before setContentView means no view or billing lookups run while the application
        // is uninitialized.
        if (!CFxApplication.GetApplication().IsInitialized()) {
            finish();
            return;
        }

        setContentView(R.layout.license_confirm_subscription);
        CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Subscription Confirmation Screen");
        final Resources res = getResources();

        // The step number goes into the localized format string, which is rendered through
        // Html.fromHtml so markup in it takes effect.
        int step = 2;
        String stepText = res.getString(R.string.licensing_iap_step);
        stepText = String.format(stepText, step);
        final TextView tvStep = (TextView) findViewById(R.id.tvStep);
        tvStep.setText(Html.fromHtml(stepText));

        final CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        // The product details are used without a null check, so the monthly product must already
        // be loaded when this screen opens.
        SkuDetails detailsMonthly = billing.getProductMonthly();
        final TextView monthly = (TextView) findViewById(R.id.tvMonthly);
        final String title = detailsMonthly.getTitle();
        monthly.setText(title);
        final String monthlyPrice = String.format(res.getString(R.string.licensing_iap_monthly_price), detailsMonthly.getPrice());
        final TextView price = (TextView) findViewById(R.id.tvPrice);
        price.setText(monthlyPrice);
        final TextView date = (TextView) findViewById(R.id.tvDate);
        date.setText(getExpireDate());

        final TextView tvLogo = (TextView) findViewById(R.id.tv_logo);
        final String logoText = "";
        tvLogo.setText(logoText);

        final Button back = (Button) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Calendar.add rolls over month and year ends, so adding 30 days always yields a valid date,
     * printed as two-digit month, two-digit day and four-digit year joined by dashes.
     */
    private String getExpireDate() {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 30);

        final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        final String expireDate = sdf.format(c.getTime());
        return expireDate;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onPause() {
        super.onPause();

        // Zero resource ids suppress the transition animation when this screen is left.
        overridePendingTransition(0, 0);
    }

    /**
     * Starts the purchase of the monthly SKU with this activity as host, so the outcome arrives in
     * onActivityResult below.
     */
    public void onSubscribeButtonClicked(View view)
    {
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        billing.buyPremium(this,billing.getProductMonthly().getSku());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        // A false return means the billing object did not consume the result, so the default
        // handling gets it.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // A handled result with no recorded purchase leaves the screen open.
            if(billing.mPurchase != null)
            {
                setResult(RESULT_OK,new Intent());

                LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
                String loginToken = licensingUtils.getLoginToken();
                boolean isLoggedIn = false;
                // A null or empty login token counts as not logged in, and then no license is
                // deleted.
                if (loginToken!=null && !loginToken.isEmpty()) isLoggedIn = true;
                if (isLoggedIn) {
                    ManageAccountActivity.deleteLicense(this);
                }
                licensingUtils.finishLicensing();
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}

// Stand-in for the app store's purchase screen (the store app is not available here): no payment
// can be made, so it closes at once, as if the user had cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StoreCheckoutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent result = new Intent();
        result.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_USER_CANCELED);
        setResult(RESULT_CANCELED, result);
        finish();
    }
}

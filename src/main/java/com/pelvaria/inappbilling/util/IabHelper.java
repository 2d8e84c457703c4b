package com.pelvaria.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscriptions through the app store's in-app billing service: checks that the store sells
 * subscriptions to this app (startSetup), reads the products' details and the purchases the user
 * owns (queryInventoryAsync), and runs the store's purchase screen
 * (launchSubscriptionPurchaseFlow, answered through handleActivityResult).
 *
 * Setup and inventory answers reach their listeners on the main thread; a purchase's answer comes
 * from launchSubscriptionPurchaseFlow or handleActivityResult, on the thread that calls them. One
 * asynchronous operation (an inventory query or a purchase) runs at a time; another one meanwhile
 * throws IabAsyncInProgressException.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Version of the store's billing interface this helper speaks.
    static final int API_VERSION = 3;

    // The store's response code of success
    public static final int BILLING_RESPONSE_RESULT_OK = IInAppBillingService.RESULT_OK;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_NOT_SET_UP = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    private static final String ITEM_TYPE_SUBS = IInAppBillingService.ITEM_TYPE_SUBS;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile IInAppBillingService mService;
    private volatile boolean mSetupDone = false;

    // The asynchronous operation under way, or null.
    private String mAsyncOperation = null;

    // The purchase under way: its request code and listener.
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Thrown when an asynchronous operation is asked for while another one runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is null when result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null when result is a failure. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Connects to the store and checks that it sells subscriptions to this app. Once set up,
     * another call only reports success again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        IabResult result;
        if (mSetupDone) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } else {
            try {
                IInAppBillingService service = InAppBillingService.bind(mContext);
                int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    mService = service;
                    mSetupDone = true;
                    result = new IabResult(response, "Setup successful.");
                } else {
                    result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                            "Subscriptions not available (store response " + response + ").");
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Store unreachable while setting up.");
            }
        }
        final IabResult setupResult = result;
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(setupResult);
                }
            });
        }
    }

    /**
     * Starts the store's purchase screen for the subscription sku from act, for a result with
     * requestCode that act hands to handleActivityResult. extraData goes with the purchase as its
     * developer payload. When the store refuses at once, listener hears it before this returns.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = getResponseCode(buyIntentBundle);
            Intent buyIntent = (response == BILLING_RESPONSE_RESULT_OK)
                    ? (Intent) buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT) : null;
            if (buyIntent == null) {
                flagEndAsync();
                if (response == BILLING_RESPONSE_RESULT_OK)
                    response = IABHELPER_BAD_RESPONSE;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
                return;
            }
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startActivityForResult(buyIntent, requestCode);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Store unreachable while buying."), null);
        }
    }

    /**
     * Takes the result of the store's purchase screen: returns false for any other result. The
     * purchase's listener hears the outcome before this returns.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result."), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());

        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the purchase result."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                Log.e(TAG, "unreadable purchase data", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result."), null);
        }
        return true;
    }

    /**
     * Reads, on a worker thread, the subscriptions the user owns and the details of subsSkus; the
     * listener hears the outcome on the main thread.
     */
    public void queryInventoryAsync(final List<String> subsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            deliver(listener, new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(subsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                flagEndAsync();
                deliver(listener, result, inventory);
            }
        }, "IabHelper inventory").start();
    }

    private void deliver(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    Inventory queryInventory(List<String> subsSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            int response = queryPurchases(inventory);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
            }
            response = querySkuDetails(inventory, subsSkus);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying subscription details).");
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Store unreachable while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Unreadable answer while refreshing inventory.", e);
        }
        return inventory;
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); ++i) {
                inventory.addPurchase(new Purchase(dataList.get(i)));
            }
            continuationToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList(IInAppBillingService.DETAILS_LIST);
        if (detailsList == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(IInAppBillingService.RESPONSE_CODE);
        if (code instanceof Integer) {
            return (Integer) code;
        }
        return IABHELPER_BAD_RESPONSE;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }
}

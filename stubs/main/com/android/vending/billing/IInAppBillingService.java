// Stand-in for the app store's in-app billing service (the store app is not available here): the
// interface the app's IabHelper talks to. Answers are Bundles holding RESPONSE_CODE and the values
// named below; product details and purchases travel as JSON strings.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService
{
    // Item types
    String ITEM_TYPE_SUBS = "subs";

    // Response codes
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_ITEM_UNAVAILABLE = 4;
    int RESULT_DEVELOPER_ERROR = 5;
    int RESULT_ERROR = 6;
    int RESULT_ITEM_ALREADY_OWNED = 7;

    // Keys of requests, answers and of the purchase screen's result
    String RESPONSE_CODE = "RESPONSE_CODE";
    String ITEM_ID_LIST = "ITEM_ID_LIST";
    String DETAILS_LIST = "DETAILS_LIST";
    String BUY_INTENT = "BUY_INTENT";
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** RESULT_OK if the store sells items of type to the app packageName. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Details (DETAILS_LIST) of those products named in skusBundle's ITEM_ID_LIST that the store
     * offers; unknown ones are left out.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * An Intent (BUY_INTENT) for the store's purchase screen, to be started for a result that holds
     * RESPONSE_CODE and, once paid, INAPP_PURCHASE_DATA.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The purchases of type the user owns for packageName, page by page: a non-empty
     * INAPP_CONTINUATION_TOKEN asks for another call with it.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
}

package com.pelvaria.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, read from its JSON purchase data.
 */
public class Purchase {
    /** purchaseState of a paid purchase; others are cancelled or refunded. */
    public static final int STATE_PURCHASED = 0;

    String mSku;
    int mPurchaseState;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.getInt("purchaseState");
    }

    public String getSku() { return mSku; }

    public int getPurchaseState() { return mPurchaseState; }
}

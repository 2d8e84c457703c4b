package com.pelvaria.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON purchase data and the store's signature of it.
 */
public class Purchase {
    /** purchaseState of a paid purchase; others are cancelled or refunded. */
    public static final int STATE_PURCHASED = 0;

    String mItemType;
    String mSku;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.getString("productId");
        mPurchaseState = o.getInt("purchaseState");
        mSignature = signature;
    }

    public String getSku() { return mSku; }

    public int getPurchaseState() { return mPurchaseState; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}

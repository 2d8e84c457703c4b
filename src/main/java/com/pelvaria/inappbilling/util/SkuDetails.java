package com.pelvaria.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON.
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }

    public String getTitle() { return mTitle; }

    /** The price as the store formats it, with its currency. */
    public String getPrice() { return mPrice; }
}

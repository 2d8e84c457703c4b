package com.pelvaria.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mTitle;
    String mPrice;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }

    public String getTitle() { return mTitle; }

    /** The price as the store formats it, with its currency. */
    public String getPrice() { return mPrice; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}

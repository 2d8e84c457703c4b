package com.pelvaria.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: the products' details and the purchases the user owns, by
 * product id.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** The details of sku, or null if the store doesn't list it. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** The purchase of sku, or null if the user doesn't own it. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}

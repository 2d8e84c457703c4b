// Stand-in for the app store's in-app billing service (the store app is not available here). It
// offers the app's subscriptions from its catalog and answers unpaid: nothing has been paid for,
// so the user owns no purchase, and the store's purchase screen (StoreCheckoutActivity) ends
// without payment, as if the user had cancelled. Only tests can record a payment
// (addOwnedPurchase, package-visible); the app's code never does.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class InAppBillingService implements IInAppBillingService
{
    /** One product of the catalog: the store's listing of a subscription the app sells. */
    private static final class Product
    {
        final String m_Sku;
        final String m_Type;
        final String m_Title;
        final String m_Description;
        final String m_Price;

        Product(String sku, String type, String title, String description, String price)
        {
            m_Sku = sku;
            m_Type = type;
            m_Title = title;
            m_Description = description;
            m_Price = price;
        }
    }

    /** A purchase the user has paid for. */
    private static final class OwnedPurchase
    {
        final String m_PackageName;
        final String m_Type;
        final String m_Sku;
        final String m_Json;

        OwnedPurchase(String packageName, String type, String sku, String json)
        {
            m_PackageName = packageName;
            m_Type = type;
            m_Sku = sku;
            m_Json = json;
        }
    }

    // The products listed for the app (R.array.iap_product_ids names the same ids).
    private static final Product[] s_Catalog = {
        new Product("cad_subscription_monthly", ITEM_TYPE_SUBS, "Monthly subscription",
                "All features, billed every month", "$4.99"),
        new Product("cad_subscription_annual", ITEM_TYPE_SUBS, "Annual subscription",
                "All features, billed once a year", "$49.99"),
    };

    private static final List<OwnedPurchase> s_Owned = new ArrayList<OwnedPurchase>();

    private final Context m_Context;

    private InAppBillingService(Context context)
    {
        m_Context = context.getApplicationContext();
    }

    /**
     * Connects the app of context to the store.
     */
    public static IInAppBillingService bind(Context context)
    {
        return new InAppBillingService(context);
    }

    /**
     * For tests only: records that the user of packageName has paid for sku (a catalog product),
     * which the store then lists as owned.
     */
    static void addOwnedPurchase(String packageName, String sku)
    {
        Product product = findProduct(sku);
        if (product == null)
            throw new IllegalArgumentException("not in the catalog: " + sku);
        try
        {
            JSONObject json = new JSONObject();
            json.put("orderId", "order." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", "");
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("autoRenewing", true);
            synchronized (s_Owned)
            {
                s_Owned.add(new OwnedPurchase(packageName, product.m_Type, sku, json.toString()));
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only: forgets every recorded payment. */
    static void clearOwnedPurchases()
    {
        synchronized (s_Owned)
        {
            s_Owned.clear();
        }
    }

    private static Product findProduct(String sku)
    {
        for (Product product : s_Catalog)
        {
            if (product.m_Sku.equals(sku))
                return product;
        }
        return null;
    }

    private static boolean isOwned(String packageName, String sku)
    {
        synchronized (s_Owned)
        {
            for (OwnedPurchase purchase : s_Owned)
            {
                if (purchase.m_PackageName.equals(packageName) && purchase.m_Sku.equals(sku))
                    return true;
            }
        }
        return false;
    }

    private static Bundle answer(int responseCode)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, responseCode);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        if (!ITEM_TYPE_SUBS.equals(type))
            return RESULT_DEVELOPER_ERROR;
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList(ITEM_ID_LIST) : null;
        if (skus == null)
            return answer(RESULT_DEVELOPER_ERROR);

        ArrayList<String> details = new ArrayList<String>();
        try
        {
            for (String sku : skus)
            {
                Product product = findProduct(sku);
                if (product == null || !product.m_Type.equals(type))
                    continue;
                JSONObject json = new JSONObject();
                json.put("productId", product.m_Sku);
                json.put("type", product.m_Type);
                json.put("title", product.m_Title);
                json.put("description", product.m_Description);
                json.put("price", product.m_Price);
                details.add(json.toString());
            }
        }
        catch (JSONException e)
        {
            return answer(RESULT_ERROR);
        }
        Bundle bundle = answer(RESULT_OK);
        bundle.putStringArrayList(DETAILS_LIST, details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Product product = findProduct(sku);
        if (product == null || !product.m_Type.equals(type))
            return answer(RESULT_ITEM_UNAVAILABLE);
        if (isOwned(packageName, sku))
            return answer(RESULT_ITEM_ALREADY_OWNED);

        Bundle bundle = answer(RESULT_OK);
        bundle.putParcelable(BUY_INTENT, new Intent(m_Context, StoreCheckoutActivity.class));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (s_Owned)
        {
            for (OwnedPurchase purchase : s_Owned)
            {
                if (!purchase.m_PackageName.equals(packageName) || !purchase.m_Type.equals(type))
                    continue;
                data.add(purchase.m_Json);
                // the stand-in signs nothing
                signatures.add("");
            }
        }
        // everything fits on one page
        Bundle bundle = answer(RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }
}

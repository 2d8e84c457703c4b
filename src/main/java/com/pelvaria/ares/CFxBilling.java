package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvaria.inappbilling.util.IabHelper;
import com.pelvaria.inappbilling.util.IabResult;
import com.pelvaria.inappbilling.util.Inventory;
import com.pelvaria.inappbilling.util.Purchase;
import com.pelvaria.inappbilling.util.SkuDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's subscriptions, bought in the app store (LicensingAndroidUtils.GetBilling()). Set up at
 * creation: the store is asked for the products' details and for the subscriptions the user owns.
 * productIds come from R.array.iap_product_ids, the monthly subscription first, then the annual
 * one. setupFinished is set once an inventory has been read; mIsPremium while the user owns a paid
 * subscription of productIds, which is mPurchase.
 *
 * The listener classes do this work in onIabSetupFinished / onQueryInventoryFinished; callers
 * extend them and call super. Their answers arrive on the main thread.
 */
public class CFxBilling
{
    private static final String TAG = "CFxBilling";

    /** Request code of the store's purchase screen. */
    static final int PURCHASE_REQUEST = 10001;

    public volatile boolean setupFinished = false;
    public IabHelper mHelper;
    public List<String> productIds;
    public volatile Purchase mPurchase = null;
    public volatile boolean mIsPremium = false;

    // The last inventory read, or null.
    private volatile Inventory m_Inventory = null;

    public CFxBilling(Context context)
    {
        productIds = Collections.unmodifiableList(Arrays.asList(
                context.getResources().getStringArray(R.array.iap_product_ids)));
        mHelper = new IabHelper(context);
        mHelper.startSetup(new ExtensionOnIabSetupFinishedListener());
    }

    /** The store's details of the monthly subscription, or null while unknown. */
    public SkuDetails getProductMonthly()
    {
        return getProduct(0);
    }

    /** The store's details of the annual subscription, or null while unknown. */
    public SkuDetails getProductAnnual()
    {
        return getProduct(1);
    }

    private SkuDetails getProduct(int index)
    {
        Inventory inventory = m_Inventory;
        if (inventory == null || productIds.size() <= index)
            return null;
        return inventory.getSkuDetails(productIds.get(index));
    }

    /**
     * Opens the store's purchase screen for the subscription sku. Its result reaches activity's
     * onActivityResult, which hands it to handleActivityResult; mPurchase is set if it was paid.
     */
    public void buyPremium(Activity activity, String sku)
    {
        try
        {
            mHelper.launchSubscriptionPurchaseFlow(activity, sku, PURCHASE_REQUEST, m_PurchaseFinishedListener, "");
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            Log.e(TAG, "buyPremium", e);
        }
    }

    /**
     * True if this is the result of the purchase screen (and has been handled).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean IsPremium()
    {
        return mIsPremium;
    }

    /**
     * Reads the owned subscriptions again, e.g. after a purchase.
     */
    public void ReCheckAsync() throws IabHelper.IabAsyncInProgressException
    {
        ReCheckAsync(new FxQueryInventoryFinishedListener());
    }

    public void ReCheckAsync(FxQueryInventoryFinishedListener listener) throws IabHelper.IabAsyncInProgressException
    {
        mHelper.queryInventoryAsync(productIds, listener);
    }

    private boolean IsPaidSubscription(Purchase purchase)
    {
        return purchase != null && productIds.contains(purchase.getSku())
                && purchase.getPurchaseState() == Purchase.STATE_PURCHASED;
    }

    private final IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure())
            {
                Log.d(TAG, "no purchase: " + result);
                return;
            }
            if (IsPaidSubscription(purchase))
            {
                mPurchase = purchase;
                mIsPremium = true;
            }
        }
    };

    /**
     * After a successful setup, reads the inventory with its query listener
     * (setQueryInventoryFinishedListener, else a plain FxQueryInventoryFinishedListener).
     */
    public class ExtensionOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener
    {
        private FxQueryInventoryFinishedListener m_QueryListener = new FxQueryInventoryFinishedListener();

        public void setQueryInventoryFinishedListener(FxQueryInventoryFinishedListener listener)
        {
            m_QueryListener = listener;
        }

        @Override
        public void onIabSetupFinished(IabResult result)
        {
            if (result.isFailure())
            {
                Log.w(TAG, "billing setup failed: " + result);
                return;
            }
            try
            {
                mHelper.queryInventoryAsync(productIds, m_QueryListener);
            }
            catch (IabHelper.IabAsyncInProgressException e)
            {
                Log.e(TAG, "onIabSetupFinished", e);
            }
        }
    }

    /**
     * Keeps a successfully read inventory: the products' details and whether a subscription is
     * owned. A failed read leaves everything as it was.
     */
    public class FxQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isFailure() || inventory == null)
            {
                Log.w(TAG, "inventory not read: " + result);
                return;
            }
            Purchase owned = null;
            for (String productId : productIds)
            {
                Purchase purchase = inventory.getPurchase(productId);
                if (IsPaidSubscription(purchase))
                {
                    owned = purchase;
                    break;
                }
            }
            m_Inventory = inventory;
            mPurchase = owned;
            mIsPremium = owned != null;
            setupFinished = true;
        }
    }
}

// Stand-in for Crashlytics Answers (not served): a purchase event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Each put stores its value under a fixed key and returns this; currency is kept as its code.
 */
public class PurchaseEvent extends AnswersEvent
{
    public PurchaseEvent putItemPrice(BigDecimal itemPrice)
    {
        m_Attributes.put("itemPrice", itemPrice);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency)
    {
        m_Attributes.put("currency", currency == null ? null : currency.getCurrencyCode());
        return this;
    }

    public PurchaseEvent putSuccess(boolean success)
    {
        m_Attributes.put("success", success);
        return this;
    }

    public PurchaseEvent putItemName(String itemName)
    {
        m_Attributes.put("itemName", itemName);
        return this;
    }

    public PurchaseEvent putItemType(String itemType)
    {
        m_Attributes.put("itemType", itemType);
        return this;
    }

    public PurchaseEvent putItemId(String itemId)
    {
        m_Attributes.put("itemId", itemId);
        return this;
    }
}

package com.drarania.purchase.amazon.listener;

import com.amazon.device.iap.model.Receipt;
import com.drarania.purchase.PurchaseError;

/**
 * Result of an Amazon purchase: the receipt of a completed one.
 */
public interface AmazonBuyListener {
    void onSuccess(Receipt receipt);

    void onFail(PurchaseError error);
}

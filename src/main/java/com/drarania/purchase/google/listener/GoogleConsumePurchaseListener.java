package com.drarania.purchase.google.listener;

import com.drarania.purchase.PurchaseError;

/**
 * Result of consuming a purchase.
 */
public interface GoogleConsumePurchaseListener {
    void onSuccess(String purchaseToken);

    void onFail(PurchaseError error);
}

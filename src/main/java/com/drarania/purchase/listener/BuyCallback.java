package com.drarania.purchase.listener;

import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseError;

/**
 * Result of one buy; a pending payment comes as a failure.
 */
public interface BuyCallback {
    void onSuccess(PurchaseData purchaseData);

    void onFail(PurchaseError error);
}

package com.drarania.purchase.listener;

import com.drarania.purchase.PurchaseData;

/**
 * The game's global listener: told of every completed purchase, also of those that completed
 * later (pending) or were restored from a purchase query.
 */
public interface PurchaseCallback {
    void onSuccess(PurchaseData purchaseData);
}

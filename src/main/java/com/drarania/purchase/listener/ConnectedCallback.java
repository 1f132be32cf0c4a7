package com.drarania.purchase.listener;

import com.drarania.purchase.PurchaseError;

/**
 * Result of connecting to the store and loading the init products.
 */
public interface ConnectedCallback {
    void onSuccess();

    void onFail(PurchaseError error);
}

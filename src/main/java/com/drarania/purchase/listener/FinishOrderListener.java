package com.drarania.purchase.listener;

import com.drarania.purchase.PurchaseError;

/**
 * Result of finishing (consuming or acknowledging) an order.
 */
public interface FinishOrderListener {
    void onSuccess(String token);

    void onFail(PurchaseError error);
}

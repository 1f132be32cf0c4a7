/*
 * Keeps one process-wide PurchaseCallback and forwards each completed purchase to it after
 * logging; the listener can be replaced, or cleared with null, from any thread at any time.
 */
package com.drarania.purchase;

import com.drarania.purchase.listener.PurchaseCallback;

/**
 * Holds the game's global purchase listener; calls may come from any thread.
 */
public class PurchaseCallbackManager {
    private static final String TAG = "Purchase_PurchaseCallbackManager";

    private volatile PurchaseCallback mPurchaseCallback;

    private static class Holder {
        private static final PurchaseCallbackManager INSTANCE = new PurchaseCallbackManager();
    }

    public static PurchaseCallbackManager get() {
        return Holder.INSTANCE;
    }

    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        mPurchaseCallback = purchaseCallback;
    }

    public void onSuccess(PurchaseData purchaseData) {
        PurchaseLogUtil.log(TAG, "onSuccess: " + purchaseData);
        // Reads the volatile field once, so a listener cleared by another thread between the null
        // check and the call cannot cause a NullPointerException.
        PurchaseCallback callback = mPurchaseCallback;
        if (callback != null) {
            callback.onSuccess(purchaseData);
        }
    }
}

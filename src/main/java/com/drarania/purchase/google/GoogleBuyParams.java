/*
 * Holds one buy while Google Play has not yet answered: the product id it is for and an optional
 * callback with three outcomes (success, pending, failure). Each callback method does nothing when
 * no callback was given.
 */
package com.drarania.purchase.google;

import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseError;

/**
 * A buy waiting for the Play store's answer.
 */
class GoogleBuyParams {
    private final String mProductId;
    private final GoogleBuyCallback mBuyCallback;

    GoogleBuyParams(String productId, GoogleBuyCallback buyCallback) {
        mProductId = productId;
        mBuyCallback = buyCallback;
    }

    String getProductId() {
        return mProductId;
    }

    /**
     * A null callback is allowed; each outcome is then dropped silently.
     */
    void callbackSuccess(PurchaseData purchaseData) {
        if (mBuyCallback != null) {
            mBuyCallback.onSuccess(purchaseData);
        }
    }

    void callbackPending(PurchaseData purchaseData) {
        if (mBuyCallback != null) {
            mBuyCallback.onPending(purchaseData);
        }
    }

    void callbackFail(PurchaseError error) {
        if (mBuyCallback != null) {
            mBuyCallback.onFail(error);
        }
    }

    /**
     * Pending is a separate outcome from success, for a purchase the store has not completed yet.
     */
    interface GoogleBuyCallback {
        void onSuccess(PurchaseData purchaseData);

        void onPending(PurchaseData purchaseData);

        void onFail(PurchaseError error);
    }
}

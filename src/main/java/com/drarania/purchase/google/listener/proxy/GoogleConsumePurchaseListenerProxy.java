/*
 * Adapts Billing's consume callback. On an OK code the wrapped listener gets onSuccess with the
 * purchase token Billing returned. On any other code it gets onFail with the error that
 * GooglePurchaseError.get maps from that code, and the token is dropped.
 */
package com.drarania.purchase.google.listener.proxy;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.drarania.purchase.google.GooglePurchaseError;
import com.drarania.purchase.google.listener.GoogleConsumePurchaseListener;

/**
 * Turns Billing's consume result into success or a PurchaseError.
 */
public class GoogleConsumePurchaseListenerProxy implements ConsumeResponseListener {
    private final GoogleConsumePurchaseListener mListener;

    public GoogleConsumePurchaseListenerProxy(GoogleConsumePurchaseListener listener) {
        mListener = listener;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // This is the token Billing reports back with the response, not one kept by the proxy.
            mListener.onSuccess(purchaseToken);
        } else {
            mListener.onFail(GooglePurchaseError.get(billingResult.getResponseCode()));
        }
    }
}

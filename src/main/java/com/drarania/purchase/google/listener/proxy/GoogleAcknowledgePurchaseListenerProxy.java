/*
 * Adapts Billing's acknowledge callback to the library's own listener. An OK response code becomes
 * onSuccess with no arguments. Any other code is mapped through GooglePurchaseError.get and passed
 * to onFail. Each response reaches exactly one of the two methods.
 */
package com.drarania.purchase.google.listener.proxy;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.drarania.purchase.google.GooglePurchaseError;
import com.drarania.purchase.google.listener.GoogleAcknowledgePurchaseListener;

/**
 * Turns Billing's acknowledge result into success or a PurchaseError.
 */
public class GoogleAcknowledgePurchaseListenerProxy implements AcknowledgePurchaseResponseListener {
    /**
     * Receives the outcome; the proxy keeps no other state.
     */
    private final GoogleAcknowledgePurchaseListener mListener;

    public GoogleAcknowledgePurchaseListenerProxy(GoogleAcknowledgePurchaseListener listener) {
        mListener = listener;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mListener.onSuccess();
        } else {
            mListener.onFail(GooglePurchaseError.get(billingResult.getResponseCode()));
        }
    }
}

/*
 * Passes Billing's purchase updates to the wrapped listener exactly as received, with the
 * BillingResult and the list both untouched. Every response code, not only OK, therefore reaches
 * the receiver.
 */
package com.drarania.purchase.google.listener.proxy;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Hands Billing's purchase updates to the client.
 */
public class GooglePurchasesUpdatedListenerProxy implements PurchasesUpdatedListener {
    private final PurchasesUpdatedListener mListener;

    public GooglePurchasesUpdatedListenerProxy(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        mListener.onPurchasesUpdated(billingResult, list);
    }
}

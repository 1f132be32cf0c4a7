/*
 * Forwards both of Billing's connection callbacks unchanged to the wrapped listener: setup
 * finished, with its BillingResult, and service disconnected. The receiver therefore does its own
 * check of the response code.
 */
package com.drarania.purchase.google.listener.proxy;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Hands Billing's connection state to the client.
 */
public class GoogleBillingClientStateListenerProxy implements BillingClientStateListener {
    private final BillingClientStateListener mListener;

    public GoogleBillingClientStateListenerProxy(BillingClientStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        mListener.onBillingSetupFinished(billingResult);
    }

    @Override
    public void onBillingServiceDisconnected() {
        mListener.onBillingServiceDisconnected();
    }
}

/*
 * Adapts Billing's purchase-query callback. A non-OK code goes to onFail through
 * GooglePurchaseError.get. An OK result turns each Purchase into PurchaseData with
 * GoogleDataHelper.generate, keeps Billing's order, and delivers the list in one onSuccess call.
 */
package com.drarania.purchase.google.listener.proxy;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.google.GoogleDataHelper;
import com.drarania.purchase.google.GooglePurchaseError;
import com.drarania.purchase.listener.PurchaseDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Billing's purchases into PurchaseData.
 */
public class GooglePurchaseDataListenerProxy implements PurchasesResponseListener {
    private final PurchaseDataListener mListener;

    public GooglePurchaseDataListenerProxy(PurchaseDataListener listener) {
        mListener = listener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.onFail(GooglePurchaseError.get(billingResult.getResponseCode()));
            // Without this return, a failed query would also fall through to onSuccess.
            return;
        }
        List<PurchaseData> purchaseDataList = new ArrayList<>();
        // One PurchaseData per Purchase; a query that finds nothing gives onSuccess with an empty
        // list.
        for (Purchase purchase : purchases) {
            purchaseDataList.add(GoogleDataHelper.generate(purchase));
        }
        mListener.onSuccess(purchaseDataList);
    }
}

/*
 * Adapts Billing's product-details callback. A non-OK code goes straight to onFail through
 * GooglePurchaseError.get. An OK result converts each ProductDetails with
 * GoogleDataHelper.generate into a new list, in Billing's order, and hands the whole list to
 * onSuccess.
 */
package com.drarania.purchase.google.listener.proxy;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.google.GoogleDataHelper;
import com.drarania.purchase.google.GooglePurchaseError;
import com.drarania.purchase.listener.ProductDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Billing's product details into ProductData.
 */
public class GoogleProductDataListenerProxy implements ProductDetailsResponseListener {
    private final ProductDataListener mListener;

    public GoogleProductDataListenerProxy(ProductDataListener listener) {
        mListener = listener;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.onFail(GooglePurchaseError.get(billingResult.getResponseCode()));
            // Returning here keeps a failed response from also reaching onSuccess.
            return;
        }
        List<ProductData> productDataList = new ArrayList<>();
        // An empty details list still yields onSuccess, with an empty list.
        for (ProductDetails productDetails : productDetailsList) {
            productDataList.add(GoogleDataHelper.generate(productDetails));
        }
        mListener.onSuccess(productDataList);
    }
}

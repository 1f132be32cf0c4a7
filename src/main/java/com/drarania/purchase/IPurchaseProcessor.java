/*
 * The contract a store-specific purchase backend implements. init sets it up, addProducts loads
 * products of one type, and buy starts a purchase. queryAllPurchases reports purchases and
 * finishOrder completes one by product id and token. The results of those three calls arrive
 * through the given listeners.
 */
package com.drarania.purchase;

import com.drarania.purchase.listener.FinishOrderListener;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseDataListener;

import java.util.List;

/**
 * One store's purchase flow; PurchaseDispatcher forwards the game's calls to it.
 */
public interface IPurchaseProcessor {

    void init(PurchaseInitParameter purchaseInitParameter);

    void buy(PurchaseDispatcher.BuyParams buyParams);

    void queryAllPurchases(PurchaseDataListener purchaseDataListener);

    void addProducts(ProductData.ProductType productType, List<String> productIds, ProductDataListener productDataListener);

    void finishOrder(String productId, String token, FinishOrderListener finishOrderListener);
}

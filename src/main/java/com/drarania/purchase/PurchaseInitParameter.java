/*
 * Collects everything PurchaseDispatcher.init reads, built with chained setters that each return
 * this. Only the context is required; the store defaults to Google Play, the product lists and the
 * connected callback may stay null.
 */
package com.drarania.purchase;

import android.content.Context;

import com.drarania.purchase.listener.ConnectedCallback;

import java.util.List;

/**
 * What PurchaseDispatcher.init needs: the store, the product ids by type and the callbacks.
 */
public class PurchaseInitParameter {

    public enum Store {
        GOOGLE,
        AMAZON
    }

    private final Context mContext;
    /**
     * GOOGLE unless setStore is called, so a caller that never sets a store gets the Google
     * processor.
     */
    private Store mStore = Store.GOOGLE;
    private ConnectedCallback mConnectedCallback;
    /**
     * These three lists may stay null: ProductDataManager.setProductType ignores a null list. When
     * an id appears in more than one list, init writes entitled, then consumable, then
     * subscription, so the last of these wins.
     */
    private List<String> mEntitledProductList;
    private List<String> mConsumableProductList;
    private List<String> mSubscriptionProductList;
    /** When true the game verifies and finishes orders itself: nothing is consumed or acknowledged for it. */
    private boolean mCustomVerify;

    /**
     * Used by init for the restore store and, on Amazon, to register the purchasing listener.
     */
    public PurchaseInitParameter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Store getStore() {
        return mStore;
    }

    public PurchaseInitParameter setStore(Store store) {
        mStore = store;
        return this;
    }

    public ConnectedCallback getConnectedCallback() {
        return mConnectedCallback;
    }

    public PurchaseInitParameter setConnectedCallback(ConnectedCallback connectedCallback) {
        mConnectedCallback = connectedCallback;
        return this;
    }

    public List<String> getEntitledProductList() {
        return mEntitledProductList;
    }

    public PurchaseInitParameter setEntitledProductList(List<String> entitledProductList) {
        mEntitledProductList = entitledProductList;
        return this;
    }

    public List<String> getConsumableProductList() {
        return mConsumableProductList;
    }

    public PurchaseInitParameter setConsumableProductList(List<String> consumableProductList) {
        mConsumableProductList = consumableProductList;
        return this;
    }

    public List<String> getSubscriptionProductList() {
        return mSubscriptionProductList;
    }

    public PurchaseInitParameter setSubscriptionProductList(List<String> subscriptionProductList) {
        mSubscriptionProductList = subscriptionProductList;
        return this;
    }

    public boolean isCustomVerify() {
        return mCustomVerify;
    }

    public PurchaseInitParameter setCustomVerify(boolean customVerify) {
        mCustomVerify = customVerify;
        return this;
    }
}

/*
 * Wires the game's calls to one store: init resets the product cache, records the product types
 * the game declared and creates either the Amazon or the Google processor; addProducts, buy,
 * queryAllPurchases and finishOrder then go straight to that processor. The global purchase
 * listener is held by PurchaseCallbackManager, not here. BuyParams carries one buy's options
 * through a chain of setters.
 */
package com.drarania.purchase;

import android.app.Activity;

import com.drarania.purchase.amazon.AmazonPurchaseProcessor;
import com.drarania.purchase.google.GooglePurchaseProcessor;
import com.drarania.purchase.listener.BuyCallback;
import com.drarania.purchase.listener.FinishOrderListener;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseCallback;
import com.drarania.purchase.listener.PurchaseDataListener;
import com.drarania.purchase.restore.PurchaseRestoreManager;

import java.util.List;

/**
 * The game's entry to purchases: init picks the store's processor, the other calls go to it.
 * Call init first.
 */
public class PurchaseDispatcher {
    private static final String TAG = "Purchase_PurchaseDispatcher";

    /**
     * Null until init runs; the delegating methods below dereference it without a check, so
     * calling them earlier throws NullPointerException.
     */
    private volatile IPurchaseProcessor mProcessor;

    private static class Holder {
        private static final PurchaseDispatcher INSTANCE = new PurchaseDispatcher();
    }

    public static PurchaseDispatcher get() {
        return Holder.INSTANCE;
    }

    public void init(PurchaseInitParameter purchaseInitParameter) {
        PurchaseLogUtil.log(TAG, "init, store: " + purchaseInitParameter.getStore());
        // The restore store is readied before any processor exists, since the store clients call
        // PurchaseRestoreManager once purchases arrive.
        PurchaseRestoreManager.get().init(purchaseInitParameter.getContext());
        ProductDataManager productDataManager = ProductDataManager.get();
        // A product cached for another store would be cast to the wrong store's class.
        productDataManager.clear();
        // Types are recorded before the processor is created, so product details turned into
        // ProductData afterwards (GoogleDataHelper reads this map) see them. setProductType skips
        // a null list, and an id found in several lists keeps the last type written: subscription
        // over consumable over entitled.
        productDataManager.setProductType(purchaseInitParameter.getEntitledProductList(), ProductData.ProductType.ENTITLED);
        productDataManager.setProductType(purchaseInitParameter.getConsumableProductList(), ProductData.ProductType.CONSUMABLE);
        productDataManager.setProductType(purchaseInitParameter.getSubscriptionProductList(), ProductData.ProductType.SUBSCRIPTION);
        // Any store but AMAZON, including a null store, selects Google Play.
        mProcessor = purchaseInitParameter.getStore() == PurchaseInitParameter.Store.AMAZON
                ? new AmazonPurchaseProcessor() : new GooglePurchaseProcessor();
        // The field is assigned before init, so calls made from init's own callbacks already reach
        // this processor.
        mProcessor.init(purchaseInitParameter);
    }

    /** The game's global listener, told of every completed purchase. */
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        PurchaseCallbackManager.get().setPurchaseCallback(purchaseCallback);
    }

    public void addProducts(ProductData.ProductType productType, List<String> productIds, ProductDataListener listener) {
        // Stored first so the processor's product conversion sees the type of these ids; it also
        // overrides any type given at init.
        ProductDataManager.get().setProductType(productIds, productType);
        mProcessor.addProducts(productType, productIds, listener);
    }

    public void buy(BuyParams buyParams) {
        mProcessor.buy(buyParams);
    }

    public void queryAllPurchases(PurchaseDataListener listener) {
        mProcessor.queryAllPurchases(listener);
    }

    public void finishOrder(String productId, String token, FinishOrderListener listener) {
        mProcessor.finishOrder(productId, token, listener);
    }

    /**
     * One buy: the product, the activity the store's screen opens from, and optional data.
     */
    public static class BuyParams {
        private final Activity mActivity;
        private final String mProductId;
        /**
         * Optional, like the fields below; each stays null unless its setter is called.
         */
        private String mExtraData;
        /** Google subscriptions: the subscription this buy replaces. */
        private String mOldProductId;
        /** The game's own order id, sent to Google as the obfuscated account id. */
        private String mInnerOrderId;
        /**
         * The per-buy listener; the global PurchaseCallback is told separately.
         */
        private BuyCallback mBuyCallback;

        public BuyParams(Activity activity, String productId) {
            mActivity = activity;
            mProductId = productId;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getExtraData() {
            return mExtraData;
        }

        public BuyParams setExtraData(String extraData) {
            mExtraData = extraData;
            return this;
        }

        public String getOldProductId() {
            return mOldProductId;
        }

        public BuyParams setOldProductId(String oldProductId) {
            mOldProductId = oldProductId;
            return this;
        }

        public String getInnerOrderId() {
            return mInnerOrderId;
        }

        public BuyParams setInnerOrderId(String innerOrderId) {
            mInnerOrderId = innerOrderId;
            return this;
        }

        public BuyCallback getBuyCallback() {
            return mBuyCallback;
        }

        public BuyParams setBuyCallback(BuyCallback buyCallback) {
            mBuyCallback = buyCallback;
            return this;
        }
    }
}

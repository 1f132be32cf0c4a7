// Stand-in for Google Play Billing's BillingClient: the Play store can't run here. It answers from
// the stand-in store (standin.StandInStore): product queries return the listed products, a buy
// answers unpaid (USER_CANCELED) unless a test switched the store to paid or pending, queries
// return the purchases the store owns. Answers come on the main thread, as the Play store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInStore;

public final class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here, while the Play Billing builder keeps it to bind to the Play
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Nothing is checked here, while Play Billing's build() throws IllegalArgumentException
         * when no listener is set or pending purchases are not enabled.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    private static String googleType(StandInStore.Item item) {
        return "subscription".equals(item.type) ? ProductType.SUBS : ProductType.INAPP;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, while the
        // Play Billing client can report a failed setup and calls that method when the connection
        // drops.
        mMainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProductList) {
            StandInStore.Item item = StandInStore.find(product.mProductId);
            if (item != null && googleType(item).equals(product.mProductType)) {
                list.add(new ProductDetails(item.id, product.mProductType, item.priceMicros, item.currency));
            }
        }
        mMainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        for (StandInStore.Sale sale : StandInStore.OWNED) {
            if (googleType(StandInStore.find(sale.sku)).equals(params.mProductType)) {
                list.add(new Purchase(sale));
            }
        }
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        StandInStore.Sale sale = StandInStore.owned(params.mPurchaseToken);
        if (sale != null) {
            sale.acknowledged = true;
        }
        int code = sale != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        StandInStore.Sale sale = StandInStore.owned(params.mPurchaseToken);
        StandInStore.OWNED.remove(sale);
        int code = sale != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mMainHandler.post(() -> listener.onConsumeResponse(result(code), params.mPurchaseToken));
    }

    /** The flow "opens"; the buyer's answer follows through the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.mProductDetailsParamsList.get(0).mProductDetails.getProductId();
        StandInStore.Sale sale = StandInStore.sell(sku);
        mMainHandler.post(() -> {
            if (sale == null) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        Collections.singletonList(new Purchase(sale)));
            }
        });
        return result(BillingResponseCode.OK);
    }
}

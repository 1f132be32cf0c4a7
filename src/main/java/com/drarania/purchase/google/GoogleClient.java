/*
 * Wraps the Play Billing client for one app. It connects, retries the connection with growing
 * delays, serves product details from a memory cache when it can, and otherwise queries the store.
 * It launches purchase flows and finishes purchases by consuming or acknowledging them. init must
 * run first, because every other method uses the BillingClient it builds. Each buy pushes a
 * GoogleBuyParams onto a stack; the purchase update from the billing library later pops it to
 * deliver success, pending or failure. Purchases returned by queryPurchases are also restored and
 * then consumed or acknowledged.
 */
package com.drarania.purchase.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseCallbackManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.google.listener.GoogleAcknowledgePurchaseListener;
import com.drarania.purchase.google.listener.GoogleConsumePurchaseListener;
import com.drarania.purchase.google.listener.proxy.GoogleAcknowledgePurchaseListenerProxy;
import com.drarania.purchase.google.listener.proxy.GoogleBillingClientStateListenerProxy;
import com.drarania.purchase.google.listener.proxy.GoogleConsumePurchaseListenerProxy;
import com.drarania.purchase.google.listener.proxy.GoogleProductDataListenerProxy;
import com.drarania.purchase.google.listener.proxy.GooglePurchaseDataListenerProxy;
import com.drarania.purchase.google.listener.proxy.GooglePurchasesUpdatedListenerProxy;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.FinishOrderListener;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseDataListener;
import com.drarania.purchase.restore.PurchaseRestoreManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself for connection and purchase-update events through proxy listeners, so billing
 * results reach onBillingSetupFinished and onPurchasesUpdated below.
 */
class GoogleClient implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String TAG = "Purchase_GoogleClient";
    private PurchaseInitParameter mInitParameter;
    private ConnectedCallback mConnectedCallback;
    private BillingClient mBillingClient;
    /**
     * Starts at a value that is not BillingResponseCode.OK, so isConnectionSuccess is false and
     * queries fail with SERVICE_UNAVAILABLE until setup reports OK.
     */
    private int mBillingConnectionCode = -1000;
    /**
     * Counts disconnects and failed setups to size the retry delay; nothing here resets it, so the
     * delay stays at the cap after a long run of failures.
     */
    private int mInitRetryAttempt;
    private Handler mInitRetryHandler;
    /**
     * These two flags make notifyInitFail and notifyInitSuccess report at most once each; they are
     * independent, so a failure can be reported and a success reported later after a retry
     * connects.
     */
    private volatile boolean isInitFail;
    private volatile boolean isInitSuccess;

    /**
     * Holds one entry per launched billing flow, newest on top; the purchase-result paths pop the
     * top entry, so each result is applied to the most recent buy.
     */
    private final Stack<GoogleBuyParams> mInnerBuyParamsStack = new Stack<>();

    /**
     * Pending purchases are enabled for one-time products, which is what lets handlePurchase
     * receive the PENDING state; the purchase-update listener is set before the connection starts.
     */
    void init(PurchaseInitParameter purchaseInitParameter, ConnectedCallback callback) {
        this.mInitParameter = purchaseInitParameter;
        this.mConnectedCallback = callback;
        mBillingClient = BillingClient.newBuilder(purchaseInitParameter.getContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(new GooglePurchasesUpdatedListenerProxy(this))
                .build();
        startConnection();
    }

    private void startConnection() {
        mBillingClient.startConnection(new GoogleBillingClientStateListenerProxy(this));
    }

    @Override
    public void onBillingServiceDisconnected() {
        PurchaseLogUtil.log(TAG, "onBillingServiceDisconnected");
        mInitRetryAttempt++;
        // Exponential backoff capped at 2^8 seconds: attempt 1 waits 2 s, attempt 3 waits 8 s, and
        // attempt 8 or later waits 256 s.
        long retryDelayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(8, mInitRetryAttempt)));
        if (mInitRetryHandler == null) {
            mInitRetryHandler = new Handler(Looper.getMainLooper());
        }
        // The retry is posted on the main looper, so startConnection runs there whatever thread
        // reported the disconnect.
        mInitRetryHandler.postDelayed(this::startConnection, retryDelayMs);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Stored before branching because isConnectionSuccess and notifyInitFail both read this
        // field.
        mBillingConnectionCode = billingResult.getResponseCode();
        PurchaseLogUtil.log(TAG, "onBillingSetupFinished: " + mBillingConnectionCode);
        if (mBillingConnectionCode == BillingClient.BillingResponseCode.OK) {
            notifyInitSuccess();
        } else {
            notifyInitFail();
            // A failed setup goes through the same backoff as a disconnect, so connecting is
            // retried until one attempt returns OK.
            onBillingServiceDisconnected();
        }
    }

    private void notifyInitFail() {
        if (isInitFail) {
            return;
        }
        isInitFail = true;
        if (mConnectedCallback != null) {
            mConnectedCallback.onFail(GooglePurchaseError.get(mBillingConnectionCode));
        }
    }

    private void notifyInitSuccess() {
        if (isInitSuccess) {
            return;
        }
        isInitSuccess = true;
        if (mConnectedCallback != null) {
            mConnectedCallback.onSuccess();
        }
    }

    /**
     * Reflects only the last setup result; a disconnect does not change it, so it stays OK until a
     * later setup returns another code.
     */
    private boolean isConnectionSuccess() {
        return mBillingConnectionCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * An empty or null id list succeeds at once with an empty list and makes no store call.
     */
    void queryProduct(String productType, List<String> productIdList, ProductDataListener listener) {
        List<ProductData> productDataList = new ArrayList<>();
        if (productIdList == null || productIdList.isEmpty()) {
            PurchaseLogUtil.log(TAG, "queryProductDetails productIdList is empty, productType: " + productType);
            if (listener != null) {
                listener.onSuccess(productDataList);
            }
            return;
        }
        // Collects cached entries whose key equals a requested id; an id listed twice is added
        // twice, so ["a","a"] with "a" cached gives two entries.
        Map<String, ProductData> productDataMap = ProductDataManager.get().getAllProductData();
        for (Map.Entry<String, ProductData> entry : productDataMap.entrySet()) {
            for (String productId : productIdList) {
                if (TextUtils.equals(entry.getKey(), productId)) {
                    productDataList.add(entry.getValue());
                }
            }
        }

        // Uses the cache only when the match count equals the request size: for ["a","b"] with
        // both cached, 2 == 2 returns them; with only "a" cached, 1 != 2 and the whole list is
        // queried again.
        if (productDataList.size() == productIdList.size()) {
            PurchaseLogUtil.log(TAG, "queryProductDetails use memory cache：" + productIdList);
            if (listener != null) {
                listener.onSuccess(productDataList);
            }
            return;
        }

        // The connection is checked only after the cache, so cached products are still returned
        // while billing is unavailable.
        if (!isConnectionSuccess()) {
            PurchaseLogUtil.log(TAG, "queryProductDetails SERVICE_UNAVAILABLE");
            if (listener != null) {
                listener.onFail(GooglePurchaseError.get(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE));
            }
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String item : productIdList) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(productType)
                    .build();
            products.add(product);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new GoogleProductDataListenerProxy(new ProductDataListener() {
                    @Override
                    public void onSuccess(List<ProductData> productDataList) {
                        PurchaseLogUtil.log(TAG, "queryProductDetails " + productType + " onSuccess：\n" + productDataList);
                        for (ProductData productData : productDataList) {
                            // Caching each result by product id lets the next queryProduct for the
                            // same ids take the memory path, and lets onPurchasesUpdated and
                            // dealHistoryPurchase look up the product type.
                            ProductDataManager.get().updateProduct(productData.getProductId(), productData);
                        }
                        if (listener != null) {
                            listener.onSuccess(productDataList);
                        }
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, "queryProductDetails onFail：" + error);
                        if (listener != null) {
                            listener.onFail(error);
                        }
                    }
                })
        );
    }

    /**
     * Fails at once with SERVICE_UNAVAILABLE when the last setup was not OK; otherwise the result
     * is passed to the listener and then processed by dealHistoryPurchase.
     */
    void queryPurchases(String productType, PurchaseDataListener listener) {
        if (!isConnectionSuccess()) {
            PurchaseLogUtil.log(TAG, productType + " queryPurchases onFail：SERVICE_UNAVAILABLE");
            if (listener != null) {
                listener.onFail(GooglePurchaseError.get(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE));
            }
            return;
        }
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build(),
                new GooglePurchaseDataListenerProxy(new PurchaseDataListener() {
                    @Override
                    public void onSuccess(List<PurchaseData> list) {
                        PurchaseLogUtil.log(TAG, productType + " queryPurchases onSuccess size: " + list.size());
                        PurchaseLogUtil.log(TAG, productType + " queryPurchases onSuccess：\n" + list);
                        if (listener != null) {
                            listener.onSuccess(list);
                        }

                        // Runs after the caller's listener, so the caller sees the raw list before
                        // restore, consume or acknowledge work starts.
                        dealHistoryPurchase(list);
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, productType + " queryPurchases onFail：" + error);
                        if (listener != null) {
                            listener.onFail(error);
                        }
                    }
                }));
    }

    /**
     * Purchases are queried when automatically recovering or querying orders, and processing is required.
     */
    private void dealHistoryPurchase(List<PurchaseData> purchaseDataList) {
        for (PurchaseData data : purchaseDataList) {
            // The cast requires every PurchaseData here to wrap a billing-library Purchase, which
            // holds for lists built by GooglePurchaseDataListenerProxy.
            Purchase purchase = (Purchase) data.getSourceData();
            int purchaseState = purchase.getPurchaseState();
            // Pending and unspecified purchases are skipped; only completed purchases are restored
            // and finished.
            if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            PurchaseRestoreManager.get().restorePurchase(data);

            ProductData productData = ProductDataManager.get().getProductData(data.getProductId());
            // A product missing from the cache is handled as non-consumable, so it is acknowledged
            // rather than consumed.
            if (productData != null && productData.getType() == ProductData.ProductType.CONSUMABLE) {
                innerConsumeAsync(data.getToken());
            } else {
                if (!purchase.isAcknowledged()) {
                    innerAcknowledgePurchase(data.getToken());
                }
            }
        }
    }

    /**
     * Tokens with an acknowledge call in flight; it guards against a second request for the same
     * token until the first one completes.
     */
    private final Set<String> mAcknowledgeSet = new HashSet<>();

    /**
     * With custom verification enabled, automatic acknowledgement is skipped and the caller must
     * call acknowledgePurchase itself.
     */
    private void innerAcknowledgePurchase(String token) {
        if (mInitParameter.isCustomVerify()) {
            return;
        }
        acknowledgePurchase(token, null);
    }

    public void acknowledgePurchase(String token, FinishOrderListener listener) {
        PurchaseLogUtil.log(TAG, "acknowledgePurchase token: " + token);
        // A duplicate call returns without calling its listener; only the first caller for a token
        // is told the result.
        if (mAcknowledgeSet.contains(token)) {
            PurchaseLogUtil.log(TAG, "acknowledging , just return");
            return;
        }
        mAcknowledgeSet.add(token);

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new GoogleAcknowledgePurchaseListenerProxy(new GoogleAcknowledgePurchaseListener() {
                    @Override
                    public void onSuccess() {
                        PurchaseLogUtil.log(TAG, "acknowledgePurchase success");
                        // The token is removed on success and on failure, so a failed
                        // acknowledgement can be tried again later.
                        mAcknowledgeSet.remove(token);
                        if (listener != null) {
                            listener.onSuccess(token);
                        }
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, "acknowledgePurchase onFail: " + error);
                        mAcknowledgeSet.remove(token);
                        if (listener != null) {
                            listener.onFail(error);
                        }
                    }
                }));
    }

    /**
     * Tokens with a consume call in flight, used the same way as mAcknowledgeSet.
     */
    private final Set<String> mConsumeSet = new HashSet<>();

    /**
     * Skipped under custom verification for the same reason as innerAcknowledgePurchase.
     */
    private void innerConsumeAsync(String token) {
        if (mInitParameter.isCustomVerify()) {
            return;
        }
        consumeAsync(token, null);
    }

    public void consumeAsync(String token, FinishOrderListener listener) {
        PurchaseLogUtil.log(TAG, "consumeAsync token: " + token);
        // As with acknowledgement, a repeat request while one is in flight is dropped and its
        // listener is not called.
        if (mConsumeSet.contains(token)) {
            PurchaseLogUtil.log(TAG, "consuming , just return");
            return;
        }
        mConsumeSet.add(token);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        ConsumeResponseListener responseListener = new GoogleConsumePurchaseListenerProxy(new GoogleConsumePurchaseListener() {
            @Override
            public void onSuccess(String purchaseToken) {
                PurchaseLogUtil.log(TAG, "consumeAsync success: " + token);
                mConsumeSet.remove(token);
                if (listener != null) {
                    listener.onSuccess(purchaseToken);
                }
            }

            @Override
            public void onFail(PurchaseError error) {
                mConsumeSet.remove(token);
                PurchaseLogUtil.log(TAG, "consumeAsync onFail: " + error);
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
        mBillingClient.consumeAsync(consumeParams, responseListener);
    }


    /**
     * Builds the flow parameters for exactly one product and launches it, first looking up the old
     * subscription when the request replaces one.
     */
    void buy(final PurchaseDispatcher.BuyParams buyParams, ProductDetails productDetails, GoogleBuyParams.GoogleBuyCallback buyCallback) {
        Activity activity = buyParams.getActivity();
        final String oldProductId = buyParams.getOldProductId();
        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // For subscriptions the first offer in the list is always chosen; a subscription with no
        // offers gets no offer token.
        if (TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                builder.setOfferToken(offerDetails.getOfferToken());
            }
        }
        params.add(builder.build());
        final BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params);

        if (!TextUtils.isEmpty(buyParams.getInnerOrderId())) {
            billingFlowParamsBuilder.setObfuscatedAccountId(buyParams.getInnerOrderId());
        }

        // Replacement applies only to subscriptions with an old product id; the lookup also runs
        // dealHistoryPurchase on every subscription it returns.
        if (!TextUtils.isEmpty(oldProductId) && TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS)) {
            queryPurchases(BillingClient.ProductType.SUBS, new PurchaseDataListener() {
                @Override
                public void onSuccess(List<PurchaseData> list) {
                    for (PurchaseData data : list) {
                        if (TextUtils.equals(data.getProductId(), oldProductId)) {
                            BillingFlowParams.SubscriptionUpdateParams.Builder
                                    subscriptionUpdateBuilder = BillingFlowParams
                                    .SubscriptionUpdateParams
                                    .newBuilder();

                            // The first owned subscription whose id matches oldProductId supplies
                            // the token to replace, with the new plan starting without proration.
                            subscriptionUpdateBuilder
                                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams
                                            .ReplacementMode.WITHOUT_PRORATION)
                                    .setOldPurchaseToken(data.getToken());
                            billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateBuilder.build());
                            break;
                        }
                    }
                    buy(activity, productDetails, billingFlowParamsBuilder, buyCallback);
                }

                @Override
                public void onFail(PurchaseError error) {
                    // If the lookup fails, or no owned subscription matches, the flow still
                    // launches as a plain new purchase without update params.
                    buy(activity, productDetails, billingFlowParamsBuilder, buyCallback);
                }
            });

        } else {
            buy(activity, productDetails, billingFlowParamsBuilder, buyCallback);
        }
    }

    /**
     * Pushes before launching, because the result arrives through onPurchasesUpdated, which needs
     * the entry on the stack.
     */
    private void buy(Activity activity, ProductDetails productDetails, BillingFlowParams.Builder billingFlowParamsBuilder, GoogleBuyParams.GoogleBuyCallback buyCallback) {
        GoogleBuyParams googleBuyParams = new GoogleBuyParams(productDetails.getProductId(), buyCallback);
        mInnerBuyParamsStack.push(googleBuyParams);
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
        PurchaseLogUtil.log(TAG, "send buy code:" + billingResult.getResponseCode() + "  " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // A launch that fails at once pops the entry just pushed, so the stack does not keep a
            // buy that will never get an update.
            callbackFail(billingResult.getResponseCode());
        }
    }


    /**
     * Pops only when something is on the stack, so a stray failure with no pending buy is dropped
     * rather than throwing.
     */
    private void callbackFail(int responseCode) {
        PurchaseError error = GooglePurchaseError.get(responseCode);
        if (!mInnerBuyParamsStack.isEmpty()) {
            GoogleBuyParams params = mInnerBuyParamsStack.pop();
            params.callbackFail(error);
        }
    }

    /**
     * Updates that arrive while no buy is pending are ignored here; such purchases are only picked
     * up by a later queryPurchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        PurchaseLogUtil.log(TAG, "onPurchasesUpdated:" + billingResult.getResponseCode());
        if (mInnerBuyParamsStack.isEmpty()) {
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Failed to purchase
            callbackFail(billingResult.getResponseCode());
            return;
        }
        // An OK result with no purchases fails the pending buy with the code 100.
        if (list == null || list.size() == 0) {
            callbackFail(100);
            return;
        }
        // Purchase succeeded
        GoogleBuyParams googleBuyParams = mInnerBuyParamsStack.peek();
        String productId = googleBuyParams.getProductId();
        ProductData productData = ProductDataManager.get().getProductData(productId);
        // Only the first purchase in the update is used, and it is matched to the product id of
        // the newest buy, not to its own product id.
        PurchaseData purchaseData = GoogleDataHelper.generate(list.get(0));
        // Without cached product data the type cannot be decided, so the buy fails with code 200.
        if (productData == null) {
            callbackFail(200);
            return;
        }
        handlePurchase(productData, purchaseData);
    }

    private void handlePurchase(ProductData productData, PurchaseData purchaseData) {
        Purchase googlePurchase = (Purchase) purchaseData.getSourceData();
        int code = googlePurchase.getPurchaseState();
        switch (code) {
            case Purchase.PurchaseState.PENDING:
                // A pending purchase is reported to the buy callback and saved with the tag
                // "pending"; it is not consumed or acknowledged now.
                mInnerBuyParamsStack.pop().callbackPending(purchaseData);
                PurchaseRestoreManager.get().savePurchase(purchaseData, "pending");
                break;
            case Purchase.PurchaseState.PURCHASED:
                mInnerBuyParamsStack.pop().callbackSuccess(purchaseData);

                // After the buy-specific callback, the global PurchaseCallbackManager is also told
                // of the completed purchase.
                PurchaseCallbackManager.get().onSuccess(purchaseData);

                // Consumables are consumed so they can be bought again, and saved with the tag
                // "consumable" only when this class is finishing the order itself.
                if (productData.getType() == ProductData.ProductType.CONSUMABLE) {
                    innerConsumeAsync(purchaseData.getToken());
                    if (!mInitParameter.isCustomVerify()) {
                        PurchaseRestoreManager.get().savePurchase(purchaseData, "consumable");
                    }
                } else {
                    // Non-consumables are acknowledged without checking isAcknowledged, unlike
                    // dealHistoryPurchase; repeat calls for a token in flight are dropped by
                    // mAcknowledgeSet.
                    innerAcknowledgePurchase(purchaseData.getToken());
                }
                break;
            default:
                //UNSPECIFIED_STATE
                callbackFail(300);
                break;
        }
    }
}

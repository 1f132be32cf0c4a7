/*
 * Adapts a Google Play Billing client to the purchase-processor interface. Init connects through
 * GoogleClient, loads in-app product details, then subscription details, and only when both
 * succeed reports success to the caller's connected callback and refreshes existing purchases. A
 * failed product query reports init failure at most once and schedules a retry of the whole chain
 * on the main looper with a growing delay. Buy, purchase queries, product additions and order
 * finishing delegate to GoogleClient and forward results to caller listeners. Buy also records
 * every outcome in a GoogleEventBuilder sent through EventManager, and buy and finishOrder need
 * the product id to be present in ProductDataManager.
 */
package com.drarania.purchase.google;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drarania.purchase.IPurchaseProcessor;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.event.EventManager;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.FinishOrderListener;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GooglePurchaseProcessor implements IPurchaseProcessor {

    private static final String TAG = "Purchase_GooglePurchaseProcessor";

    private final GoogleClient mGoogleClient = new GoogleClient();

    /**
     * Latch that keeps the caller's onFail from firing more than once, however many retries fail;
     * nothing here clears it.
     */
    private volatile boolean isInitFail;
    /**
     * Counts failed product-query rounds and sets the exponent of the next retry delay.
     */
    private int mQueryProductRetryAttempt = 0;
    /**
     * Created on the first retry and bound to the main looper, so every retried query chain starts
     * on the main thread.
     */
    private Handler mQueryProductRetryHandler;

    @Override
    public void init(final PurchaseInitParameter purchaseInitParameter) {
        // A connection success starts the product-detail chain, while a connection failure goes
        // through the same once-only failure path as a failed query.
        mGoogleClient.init(purchaseInitParameter, new ConnectedCallback() {
            @Override
            public void onSuccess() {
                innerQueryProduct(purchaseInitParameter);
            }

            @Override
            public void onFail(PurchaseError error) {
                notifyInitFail(purchaseInitParameter, error);
            }
        });
    }

    /**
     * Because the latch only guards onFail, a caller can get onFail from an early failure and
     * later onSuccess when a retry completes.
     */
    private void notifyInitFail(PurchaseInitParameter purchaseInitParameter, PurchaseError error) {
        if (!isInitFail) {
            isInitFail = true;
            if (purchaseInitParameter.getConnectedCallback() != null) {
                purchaseInitParameter.getConnectedCallback().onFail(error);
            }
        }
    }

    private void innerQueryProduct(final PurchaseInitParameter purchaseInitParameter) {
        PurchaseLogUtil.log(TAG, "innerQueryProduct start");
        // Entitled and consumable ids are both in-app products, so they share one INAPP query;
        // null lists are skipped and duplicate ids are passed through as given.
        List<String> querySkuIds = new ArrayList<>();
        if (purchaseInitParameter.getEntitledProductList() != null) {
            querySkuIds.addAll(purchaseInitParameter.getEntitledProductList());
        }
        if (purchaseInitParameter.getConsumableProductList() != null) {
            querySkuIds.addAll(purchaseInitParameter.getConsumableProductList());
        }
        mGoogleClient.queryProduct(BillingClient.ProductType.INAPP, querySkuIds, new ProductDataListener() {
            @Override
            public void onSuccess(List<ProductData> productDataList) {
                // The subscription query runs only after the INAPP query succeeds, so the two
                // never overlap.
                mGoogleClient.queryProduct(BillingClient.ProductType.SUBS, purchaseInitParameter.getSubscriptionProductList(), new ProductDataListener() {
                    @Override
                    public void onSuccess(List<ProductData> productDataList) {
                        // Logs the size of everything held in ProductDataManager, not the size of
                        // the list just returned.
                        PurchaseLogUtil.log(TAG, "innerQueryProduct success: " + ProductDataManager.get().getAllProductData().size());
                        if (purchaseInitParameter.getConnectedCallback() != null) {
                            purchaseInitParameter.getConnectedCallback().onSuccess();
                        }
                        // Refreshing purchases happens after the caller has already been told init
                        // succeeded.
                        innerQueryPurchases();
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, "innerQueryProduct failed, productType: " + BillingClient.ProductType.SUBS);
                        reQueryProductDetails(purchaseInitParameter, error);
                    }
                });
            }

            @Override
            public void onFail(PurchaseError error) {
                PurchaseLogUtil.log(TAG, "innerQueryProduct failed, productType: " + BillingClient.ProductType.INAPP);
                // A failure of either query type leads to the same retry, which restarts from the
                // INAPP query.
                reQueryProductDetails(purchaseInitParameter, error);
            }
        });
    }

    private void reQueryProductDetails(PurchaseInitParameter purchaseInitParameter, PurchaseError error) {
        PurchaseLogUtil.log(TAG, "reQueryProductDetails");
        notifyInitFail(purchaseInitParameter, error);
        // The attempt counter is incremented before use and the exponent is capped at 8: attempt 1
        // waits 2 s, attempt 3 waits 8 s, and attempt 8 and every later one waits 256 s. There is
        // no attempt limit, so each failure schedules another round.
        long retryDelayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(8, ++mQueryProductRetryAttempt)));
        if (mQueryProductRetryHandler == null) {
            mQueryProductRetryHandler = new Handler(Looper.getMainLooper());
        }
        mQueryProductRetryHandler.postDelayed(() -> innerQueryProduct(purchaseInitParameter), retryDelayMillis);
    }

    private void innerQueryPurchases() {
        PurchaseLogUtil.log(TAG, "innerQueryPurchases start");
        // Null listeners mean results of this refresh are not returned to anyone here.
        mGoogleClient.queryPurchases(BillingClient.ProductType.INAPP, null);
        mGoogleClient.queryPurchases(BillingClient.ProductType.SUBS, null);
    }

    @Override
    public void buy(final PurchaseDispatcher.BuyParams buyParams) {
        // One builder is shared by the early-exit path and all three callbacks, so exactly one
        // event is sent per outcome.
        final GoogleEventBuilder eventBuilder = new GoogleEventBuilder();
        eventBuilder.setSkuId(buyParams.getProductId());
        eventBuilder.setExtraData(buyParams.getExtraData());
        ProductData productData = ProductDataManager.get().getProductData(buyParams.getProductId());
        if (productData == null) {
            // Unknown product ids fail before any billing call, with the same error code
            // finishOrder uses for the same case.
            PurchaseError error = GooglePurchaseError.get(2);
            if (buyParams.getBuyCallback() != null) {
                buyParams.getBuyCallback().onFail(error);
            }
            eventBuilder.setSuccess(false);
            eventBuilder.setStatus("failed");
            eventBuilder.setReason(error.getMsg());
            EventManager.get().sendEvent(eventBuilder);
            return;
        }
        // The cast relies on the stored source data being the ProductDetails object from a Google
        // query.
        ProductDetails productDetails = (ProductDetails) productData.getSourceData();
        eventBuilder.setType(productDetails.getProductType());
        eventBuilder.setDisplayCurrency(productData.getPriceCurrencyCode());
        // The price is sent in micros as text, so a 0.99 price becomes "990000".
        eventBuilder.setDisplayPrice(String.valueOf(productData.getPriceAmountMicros()));
        if (TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS)
                && GoogleDataHelper.isFreeTrial(productDetails)) {
            // 当是订阅并且有免费试用的话，显示 0
            eventBuilder.setDisplayPrice("0");
        }
        mGoogleClient.buy(buyParams, productDetails, new GoogleBuyParams.GoogleBuyCallback() {

            @Override
            public void onSuccess(PurchaseData purchaseData) {
                PurchaseLogUtil.log(TAG, "buy success：" + purchaseData);
                if (buyParams.getBuyCallback() != null) {
                    buyParams.getBuyCallback().onSuccess(purchaseData);
                }
                eventBuilder.setSuccess(true);
                eventBuilder.setStatus("success");
                eventBuilder.setPurchaseTime(purchaseData.getPurchaseTime());
                eventBuilder.setOrderId(purchaseData.getOrderId());
                eventBuilder.setToken(purchaseData.getToken());
                EventManager.get().sendEvent(eventBuilder);
            }

            @Override
            public void onPending(PurchaseData purchaseData) {
                PurchaseLogUtil.log(TAG, "buy onPending：" + purchaseData);
                if (buyParams.getBuyCallback() != null) {
                    // A pending purchase is reported to the caller as a failure with error 400,
                    // while the event marks it successful with status "pending".
                    buyParams.getBuyCallback().onFail(GooglePurchaseError.get(400));
                }
                eventBuilder.setSuccess(true);
                eventBuilder.setStatus("pending");
                eventBuilder.setPurchaseTime(purchaseData.getPurchaseTime());
                // Pending purchases may lack an order id, so the literal "pending" is sent in its
                // place.
                eventBuilder.setOrderId(!TextUtils.isEmpty(purchaseData.getOrderId()) ? purchaseData.getOrderId() : "pending");
                eventBuilder.setToken(purchaseData.getToken());
                EventManager.get().sendEvent(eventBuilder);
            }

            @Override
            public void onFail(PurchaseError error) {
                PurchaseLogUtil.log(TAG, "buy onFail：" + error);
                if (buyParams.getBuyCallback() != null) {
                    buyParams.getBuyCallback().onFail(error);
                }
                eventBuilder.setSuccess(false);
                eventBuilder.setStatus("failed");
                eventBuilder.setReason(error.getMsg());
                EventManager.get().sendEvent(eventBuilder);
            }
        });
    }

    @Override
    public void queryAllPurchases(final PurchaseDataListener purchaseDataListener) {
        mGoogleClient.queryPurchases(BillingClient.ProductType.INAPP, new PurchaseDataListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList) {
                // Copies the INAPP results so SUBS results can be appended; the SUBS query starts
                // only after INAPP returns.
                final List<PurchaseData> resultList = new ArrayList<>(purchaseDataList);
                mGoogleClient.queryPurchases(BillingClient.ProductType.SUBS, new PurchaseDataListener() {
                    @Override
                    public void onSuccess(List<PurchaseData> purchaseDataList) {
                        resultList.addAll(purchaseDataList);

                        // For example, one purchased INAPP order plus one pending subscription
                        // yields a one-element list.
                        List<PurchaseData> remainingList = new ArrayList<>();
                        for (PurchaseData purchaseData : resultList) {
                            Purchase purchase = (Purchase) purchaseData.getSourceData();
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                // 异常：Purchase.PurchaseState.PENDING
                                // 未购买：Purchase.PurchaseState.UNSPECIFIED_STATE
                                // 不处理该类型订单，只返回购买成功的订单
                                continue;
                            }
                            remainingList.add(purchaseData);
                        }

                        if (purchaseDataListener != null) {
                            purchaseDataListener.onSuccess(remainingList);
                        }
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        // If the SUBS query fails, the INAPP results already gathered are
                        // discarded and only the error is reported.
                        if (purchaseDataListener != null) {
                            purchaseDataListener.onFail(error);
                        }
                    }
                });
            }

            @Override
            public void onFail(PurchaseError error) {
                if (purchaseDataListener != null) {
                    purchaseDataListener.onFail(error);
                }
            }
        });
    }

    @Override
    public void addProducts(ProductData.ProductType productType, List<String> querySkuIds, final ProductDataListener productDataListener) {
        PurchaseLogUtil.log(TAG, "addProducts productType: " + productType + " productIdList: " + querySkuIds);
        String googleProductType;
        // productType must not be null, since switching on a null enum throws; every value other
        // than ENTITLED or CONSUMABLE is queried as a subscription.
        switch (productType) {
            case ENTITLED:
            case CONSUMABLE:
                googleProductType = BillingClient.ProductType.INAPP;
                break;
            default:
                googleProductType = BillingClient.ProductType.SUBS;
                break;
        }
        mGoogleClient.queryProduct(googleProductType, querySkuIds, new ProductDataListener() {
            @Override
            public void onSuccess(List<ProductData> productDataList) {
                PurchaseLogUtil.log(TAG, "addProducts onSuccess: " + productDataList);
                if (productDataListener != null) {
                    productDataListener.onSuccess(productDataList);
                }
                // After a successful addition, purchases of both types are refreshed without a
                // listener.
                innerQueryPurchases();
            }

            @Override
            public void onFail(PurchaseError error) {
                PurchaseLogUtil.log(TAG, "addProducts onFail: " + error);
                if (productDataListener != null) {
                    productDataListener.onFail(error);
                }
            }
        });
    }

    @Override
    public void finishOrder(String productId, String token, FinishOrderListener finishOrderListener) {
        PurchaseLogUtil.log(TAG, "finishOrder, productId: " + productId);
        ProductData productData = ProductDataManager.get().getProductData(productId);
        if (productData == null) {
            PurchaseError error = GooglePurchaseError.get(2);
            if (finishOrderListener != null) {
                finishOrderListener.onFail(error);
            }
            return;
        }
        // Consumables are consumed so they can be bought again; entitled products and
        // subscriptions are acknowledged instead, and both calls report through the caller's
        // listener.
        if (productData.getType() == ProductData.ProductType.CONSUMABLE) {
            mGoogleClient.consumeAsync(token, finishOrderListener);
        } else {
            mGoogleClient.acknowledgePurchase(token, finishOrderListener);
        }
    }

}

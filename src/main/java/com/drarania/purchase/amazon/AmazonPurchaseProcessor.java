/*
 * Adapts the Amazon in-app purchase client to the shared purchase processor interface by
 * forwarding every request to one shared AmazonClient and relaying results to callbacks the caller
 * supplies. Buying first looks up cached product data. An unknown product fails at once without
 * contacting the store; otherwise the store's outcome goes both to the caller and into an
 * analytics event filled in over the course of the call. Loading products starts a purchase query
 * once the product list arrives. Finishing an order makes no store call and just hands the token
 * back as a success.
 */
package com.drarania.purchase.amazon;

import com.amazon.device.iap.model.Product;
import com.drarania.purchase.IPurchaseProcessor;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.event.EventManager;
import com.drarania.purchase.listener.BuyCallback;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.FinishOrderListener;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseDataListener;

import java.util.List;

/**
 * Amazon purchase processor
 */
public class AmazonPurchaseProcessor implements IPurchaseProcessor {
    private static final String TAG = "Purchase_AmazonPurchaseProcessor";

    /**
     * Instance obtained from AmazonClient.get(); init, buy, product loading and purchase queries
     * all go through this one client.
     */
    private final AmazonClient mAmazonClient = AmazonClient.get();

    @Override
    public void init(PurchaseInitParameter purchaseInitParameter) {
        // The wrapper lets the caller's connected callback be null, since each outcome is
        // forwarded only when a callback is present on the parameter.
        mAmazonClient.init(purchaseInitParameter, new ConnectedCallback() {
            @Override
            public void onSuccess() {
                if (purchaseInitParameter.getConnectedCallback() != null) {
                    purchaseInitParameter.getConnectedCallback().onSuccess();
                }
            }

            @Override
            public void onFail(PurchaseError error) {
                if (purchaseInitParameter.getConnectedCallback() != null) {
                    purchaseInitParameter.getConnectedCallback().onFail(error);
                }
            }
        });
    }

    /**
     * buy
     *
     * @param buyParams params
     */
    @Override
    public void buy(PurchaseDispatcher.BuyParams buyParams) {
        // One builder gathers fields for the whole purchase and is sent on the early failure path
        // or from the client's success or failure callback.
        AmazonEventBuilder eventBuilder = new AmazonEventBuilder();
        eventBuilder.setSkuId(buyParams.getProductId());
        eventBuilder.setExtraData(buyParams.getExtraData());
        // The product must already be in ProductDataManager, for example from an earlier
        // addProducts call; otherwise the caller gets Amazon error 1002 and the failed event
        // records that error's message.
        ProductData productData = ProductDataManager.get().getProductData(buyParams.getProductId());
        if (productData == null) {
            PurchaseError error = AmazonPurchaseError.get(1002);
            if (buyParams.getBuyCallback() != null) {
                buyParams.getBuyCallback().onFail(error);
            }

            eventBuilder.setSuccess(false);
            eventBuilder.setStatus("failed");
            eventBuilder.setReason(error.getMsg());
            EventManager.get().sendEvent(eventBuilder);
            return;
        }
        // Casts the source data to Amazon's Product, so the cached entry must come from the Amazon
        // product query; any other source object here would throw ClassCastException.
        eventBuilder.setType(((Product) productData.getSourceData()).getProductType().name());
        eventBuilder.setDisplayCurrency(productData.getPriceCurrencyCode());
        // The raw micros amount is sent as text, for example 990000 becomes "990000".
        eventBuilder.setDisplayPrice(String.valueOf(productData.getPriceAmountMicros()));

        mAmazonClient.buy(productData.getProductId(), new BuyCallback() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                // The caller is notified before the event is sent, so the event is built from the
                // same PurchaseData the caller receives.
                PurchaseLogUtil.log(TAG, "buy success：" + purchaseData);
                if (buyParams.getBuyCallback() != null) {
                    buyParams.getBuyCallback().onSuccess(purchaseData);
                }

                eventBuilder.setSuccess(true);
                eventBuilder.setStatus("success");
                eventBuilder.setPurchaseTime(purchaseData.getPurchaseTime());
                eventBuilder.setOrderId(purchaseData.getOrderId());
                // The purchase token is what is reported as the receipt id.
                eventBuilder.setReceiptId(purchaseData.getToken());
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

    /**
     * Query all purchases
     *
     * @param listener callback
     */
    @Override
    public void queryAllPurchases(PurchaseDataListener listener) {
        // Hands the listener straight to the client; addProducts calls this with null, so no
        // result is delivered back to this class.
        mAmazonClient.queryPurchases(listener);
    }

    /**
     * addproducts
     *
     * @param productType productType
     * @param productIds  product IDs to query
     * @param listener    callback
     */
    @Override
    public void addProducts(ProductData.ProductType productType, List<String> productIds, ProductDataListener listener) {
        PurchaseLogUtil.log(TAG, "addProducts productType: " + productType + " productIdList: " + productIds);
        // Every requested id is queried together, and productType is only logged.
        mAmazonClient.queryProduct(productIds, new ProductDataListener() {

            @Override
            public void onSuccess(List<ProductData> productDatas) {
                PurchaseLogUtil.log(TAG, "addProducts onSuccess: " + productDatas);
                if (listener != null) {
                    listener.onSuccess(productDatas);
                }
                // Runs only after a successful product load, starting a purchase query whose
                // results no listener here receives.
                queryAllPurchases(null);
            }

            @Override
            public void onFail(PurchaseError error) {
                PurchaseLogUtil.log(TAG, "addProducts onFail: " + error);
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
    }

    /**
     * Manually complete the order
     * <b>Amazon platform does not support users to consume orders, so just call back</b>
     *
     * @param productId         productID
     * @param token             purchase token
     * @param finishOrderListener Callback function
     */
    @Override
    public void finishOrder(String productId, String token, FinishOrderListener finishOrderListener) {
        PurchaseLogUtil.log(TAG, "amazon not support finishOrder by user, just return");
        if (finishOrderListener != null) {
            // Reports success with the token exactly as passed in, without asking the store to do
            // anything.
            finishOrderListener.onSuccess(token);
        }
    }
}

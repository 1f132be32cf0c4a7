/*
 * Connects the callback-based Amazon in-app purchasing API to a listener for each call. Each
 * request method starts a PurchasingService call and stores the caller's listener under the
 * RequestId that call returns. There is one map for each kind of request. When the matching
 * PurchasingListener callback arrives, the listener is removed by that id, the status is logged
 * and the response is passed to onSuccess or onFail. Because the listener is removed before it is
 * called, each one is called at most once. A response whose id has no stored listener is ignored.
 */
package com.drarania.purchase.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.amazon.listener.AmazonBuyListener;
import com.drarania.purchase.amazon.listener.AmazonProductListener;
import com.drarania.purchase.amazon.listener.AmazonPurchaseListener;
import com.drarania.purchase.amazon.listener.AmazonUserDataListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class AmazonServiceProxy implements PurchasingListener {
    private static final String TAG = "Purchase_AmazonServiceProxy";

    /**
     * These four maps hold listeners that are waiting for a response, keyed by the RequestId of
     * their call. An entry stays until the response with that id removes it, so a request whose
     * response never arrives leaves its listener in the map.
     */
    private final Map<RequestId, AmazonUserDataListener> mUserDataListenerMap = new HashMap<>();
    private final Map<RequestId, AmazonProductListener> mProductListenerMap = new HashMap<>();
    private final Map<RequestId, AmazonPurchaseListener> mPurchaseListenerMap = new HashMap<>();
    private final Map<RequestId, AmazonBuyListener> mBuyListenerMap = new HashMap<>();

    void getUserData(AmazonUserDataListener listener) {
        RequestId requestId = PurchasingService.getUserData();
        mUserDataListenerMap.put(requestId, listener);
    }

    void queryProduct(Set<String> productIdSet, AmazonProductListener listener) {
        RequestId requestId = PurchasingService.getProductData(productIdSet);
        mProductListenerMap.put(requestId, listener);
    }

    void queryPurchases(AmazonPurchaseListener listener) {
        // Passing true asks for all purchases from the start rather than only the changes since
        // the previous call, so every query returns the complete set of receipts.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        mPurchaseListenerMap.put(requestId, listener);
    }

    void buy(String sku, AmazonBuyListener listener) {
        RequestId requestId = PurchasingService.purchase(sku);
        mBuyListenerMap.put(requestId, listener);
    }

    /**
     * This always reports the receipt as FULFILLED; no path in this class sends any other
     * FulfillmentResult.
     */
    void notifyFulfillment(String receiptId) {
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        RequestId requestId = response.getRequestId();
        // The listener is removed before the null check, so a repeated or unknown request id finds
        // nothing and returns without calling any listener.
        AmazonUserDataListener listener = mUserDataListenerMap.remove(requestId);
        if (listener == null) {
            return;
        }

        UserDataResponse.RequestStatus requestStatus = response.getRequestStatus();
        PurchaseLogUtil.log(TAG, "onUserDataResponse: RequestStatus (" + requestStatus + ")");

        // A status other than the three named falls to default. The listener has already been
        // removed from the map at that point, so it is never called.
        switch (requestStatus) {
            case SUCCESSFUL:
                listener.onSuccess(response.getUserData());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                listener.onFail(AmazonPurchaseError.get(requestStatus));
                break;
            default:
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        RequestId requestId = response.getRequestId();
        // This follows the same pattern as user data: remove by id, stop if nothing was
        // registered, then pass the result on according to the status.
        AmazonProductListener listener = mProductListenerMap.remove(requestId);
        if (listener == null) {
            return;
        }

        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        PurchaseLogUtil.log(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                listener.onSuccess(response.getProductData());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                listener.onFail(AmazonPurchaseError.get(status));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        RequestId requestId = response.getRequestId();
        AmazonBuyListener listener = mBuyListenerMap.remove(requestId);
        if (listener == null) {
            return;
        }

        PurchaseResponse.RequestStatus status = response.getRequestStatus();

        PurchaseLogUtil.log(TAG, "onPurchaseResponse: RequestStatus (" + status + ")");

        // Only SUCCESSFUL can hand a receipt to the listener. PENDING and ALREADY_PURCHASED are
        // passed to onFail like the other error statuses, each with its own status.
        switch (status) {
            case SUCCESSFUL:
                // A canceled receipt is reported as a failed purchase
                if (response.getReceipt().isCanceled()) {
                    // The error is built from the same FAILED status that a plain failed request
                    // uses, so a cancelled purchase is reported in the same way as a failure.
                    listener.onFail(AmazonPurchaseError.get(PurchaseResponse.RequestStatus.FAILED));
                } else {
                    listener.onSuccess(response.getReceipt());
                }
                break;
            case PENDING:
            case ALREADY_PURCHASED:
            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                PurchaseLogUtil.log(TAG, "onPurchaseResponse failed：" + status);
                listener.onFail(AmazonPurchaseError.get(status));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        RequestId requestId = response.getRequestId();
        AmazonPurchaseListener listener = mPurchaseListenerMap.remove(requestId);
        if (listener == null) {
            return;
        }

        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        PurchaseLogUtil.log(TAG, "onPurchaseUpdatesResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                // The listener receives every receipt in this response in a single call.
                listener.onSuccess(response.getReceipts());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                listener.onFail(AmazonPurchaseError.get(status));
                break;
            default:
                break;
        }
    }
}

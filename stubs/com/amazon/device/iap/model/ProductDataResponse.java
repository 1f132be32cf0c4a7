// Stand-in for Amazon IAP's ProductDataResponse: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Carries a product-data request's id, status and the products found, keyed by sku.
 */
public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mProductData = productData;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}

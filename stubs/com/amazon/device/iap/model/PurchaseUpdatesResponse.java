// Stand-in for Amazon IAP's PurchaseUpdatesResponse: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike Amazon IAP's class, this one has no hasMore() paging flag and no getUserData().
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mReceipts = receipts;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }
}

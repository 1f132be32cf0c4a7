package com.drarania.purchase;

/**
 * A purchase from the store. On Amazon the token is the receipt id.
 */
public class PurchaseData {
    private final String mProductId;
    private final String mOrderId;
    private final String mToken;
    private final long mPurchaseTime;
    /** The store's own purchase object (Purchase on Google, Receipt on Amazon). */
    private final Object mSourceData;

    public PurchaseData(String productId, String orderId, String token, long purchaseTime, Object sourceData) {
        mProductId = productId;
        mOrderId = orderId;
        mToken = token;
        mPurchaseTime = purchaseTime;
        mSourceData = sourceData;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public Object getSourceData() {
        return mSourceData;
    }

    @Override
    public String toString() {
        return "PurchaseData{" + mProductId + ", order=" + mOrderId + ", token=" + mToken + ", time=" + mPurchaseTime + "}";
    }
}

// Stand-in for Google Play Billing's Purchase: the Play store can't run here (see BillingClient).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import standin.StandInStore;

/** A snapshot of a sale the stand-in store owns. */
public final class Purchase {
    private final StandInStore.Sale mSale;
    private final int mPurchaseState;
    private final boolean mAcknowledged;

    Purchase(StandInStore.Sale sale) {
        mSale = sale;
        mPurchaseState = sale.pending ? PurchaseState.PENDING : PurchaseState.PURCHASED;
        mAcknowledged = sale.acknowledged;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mSale.token;
    }

    /** Null while pending, as the Play store's. */
    public String getOrderId() {
        return mPurchaseState == PurchaseState.PENDING ? null : "GPA." + mSale.token;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mSale.sku);
    }

    public long getPurchaseTime() {
        return mSale.time;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}

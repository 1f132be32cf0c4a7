/*
 * Collects the parameters of one purchase event in a Bundle, starting with the store name given by
 * the subclass; each setter stores one key and returns the builder for chaining. EventManager
 * calls the package-private build to get a copy of the bundle and send it.
 */
package com.drarania.purchase.event;

import android.os.Bundle;

/**
 * Parameters of one purchase event; each store's builder adds its own.
 */
public abstract class PurchaseEventBuilder {
    /**
     * Protected so a store subclass can put its own keys, such as the token or the receipt id,
     * into the same bundle.
     */
    protected final Bundle mParams = new Bundle();

    protected PurchaseEventBuilder(String store) {
        mParams.putString("store", store);
    }

    /**
     * The base setters return PurchaseEventBuilder, so in a chain a subclass setter like setToken
     * must come before them.
     */
    public PurchaseEventBuilder setSkuId(String skuId) {
        mParams.putString("sku_id", skuId);
        return this;
    }

    public PurchaseEventBuilder setExtraData(String extraData) {
        mParams.putString("extra_data", extraData);
        return this;
    }

    /**
     * Independent of setStatus: both keys are sent if both are set.
     */
    public PurchaseEventBuilder setSuccess(boolean success) {
        mParams.putBoolean("success", success);
        return this;
    }

    /** "success", "pending" or "failed". */
    public PurchaseEventBuilder setStatus(String status) {
        mParams.putString("status", status);
        return this;
    }

    public PurchaseEventBuilder setReason(String reason) {
        mParams.putString("reason", reason);
        return this;
    }

    public PurchaseEventBuilder setType(String type) {
        mParams.putString("type", type);
        return this;
    }

    public PurchaseEventBuilder setDisplayCurrency(String currency) {
        mParams.putString("display_currency", currency);
        return this;
    }

    /** Price in micros. */
    public PurchaseEventBuilder setDisplayPrice(String price) {
        // Stored as a string, so the caller formats the micros value.
        mParams.putString("display_price", price);
        return this;
    }

    public PurchaseEventBuilder setPurchaseTime(long purchaseTime) {
        mParams.putLong("purchase_time", purchaseTime);
        return this;
    }

    public PurchaseEventBuilder setOrderId(String orderId) {
        mParams.putString("order_id", orderId);
        return this;
    }

    /**
     * Package-private, so only code in this package, such as EventManager, builds events; the copy
     * keeps later setter calls out of a built bundle.
     */
    Bundle build() {
        return new Bundle(mParams);
    }
}

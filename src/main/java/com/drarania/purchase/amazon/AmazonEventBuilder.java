/*
 * Builds the purchase event of an Amazon buy, tagging it with the store "amazon" and adding the
 * receipt id.
 */
package com.drarania.purchase.amazon;

import com.drarania.purchase.event.PurchaseEventBuilder;

/**
 * Purchase event of an Amazon buy.
 */
public class AmazonEventBuilder extends PurchaseEventBuilder {

    public AmazonEventBuilder() {
        super("amazon");
    }

    public AmazonEventBuilder setReceiptId(String receiptId) {
        mParams.putString("receipt_id", receiptId);
        return this;
    }
}

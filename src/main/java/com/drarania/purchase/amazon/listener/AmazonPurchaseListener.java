package com.drarania.purchase.amazon.listener;

import com.amazon.device.iap.model.Receipt;
import com.drarania.purchase.PurchaseError;

import java.util.List;

/**
 * Result of an Amazon purchase updates request.
 */
public interface AmazonPurchaseListener {
    void onSuccess(List<Receipt> receipts);

    void onFail(PurchaseError error);
}

package com.drarania.purchase.amazon.listener;

import com.amazon.device.iap.model.Product;
import com.drarania.purchase.PurchaseError;

import java.util.Map;

/**
 * Result of an Amazon product data request: the products by sku.
 */
public interface AmazonProductListener {
    void onSuccess(Map<String, Product> productMap);

    void onFail(PurchaseError error);
}

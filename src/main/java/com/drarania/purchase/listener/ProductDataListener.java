/*
 * Receives the products of one query, or the error that ended it.
 */
package com.drarania.purchase.listener;

import com.drarania.purchase.ProductData;
import com.drarania.purchase.PurchaseError;

import java.util.List;

/**
 * Result of a product query.
 */
public interface ProductDataListener {
    void onSuccess(List<ProductData> productDataList);

    void onFail(PurchaseError error);
}

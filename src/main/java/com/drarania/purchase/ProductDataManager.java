package com.drarania.purchase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the loaded products, and the type the game gave each product id. Read from billing
 * callbacks and the main thread.
 */
public class ProductDataManager {
    private static final String TAG = "Purchase_ProductDataManager";

    private final Map<String, ProductData> mProductDataMap = new ConcurrentHashMap<>();
    private final Map<String, ProductData.ProductType> mProductTypeMap = new ConcurrentHashMap<>();

    private static class Holder {
        private static final ProductDataManager INSTANCE = new ProductDataManager();
    }

    public static ProductDataManager get() {
        return Holder.INSTANCE;
    }

    public ProductData getProductData(String productId) {
        return productId == null ? null : mProductDataMap.get(productId);
    }

    public Map<String, ProductData> getAllProductData() {
        return Collections.unmodifiableMap(mProductDataMap);
    }

    public void updateProduct(String productId, ProductData productData) {
        mProductDataMap.put(productId, productData);
    }

    /** Forgets all products and types, e.g. those of another store. */
    public void clear() {
        mProductDataMap.clear();
        mProductTypeMap.clear();
    }

    /** Records the type the game gave these ids (the store may not tell consumable from entitled). */
    public void setProductType(List<String> productIds, ProductData.ProductType productType) {
        if (productIds == null) {
            return;
        }
        for (String productId : productIds) {
            mProductTypeMap.put(productId, productType);
        }
        PurchaseLogUtil.log(TAG, "setProductType " + productType + ": " + productIds);
    }

    /** The type the game gave this id, or null. */
    public ProductData.ProductType getProductType(String productId) {
        return mProductTypeMap.get(productId);
    }
}

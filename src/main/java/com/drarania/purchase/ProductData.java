/*
 * Immutable value for one loaded product: its id, its type, its currency and its price in micros.
 * It also keeps the store's own product object in mSourceData for code that needs store-specific
 * fields. toString prints the raw micros value followed by the currency code.
 */
package com.drarania.purchase;

/**
 * A product loaded from the store. The price is in micros: 1.99 is 1990000.
 */
public class ProductData {

    /**
     * Each addProducts call loads the product ids of one of these types.
     */
    public enum ProductType {
        ENTITLED,
        CONSUMABLE,
        SUBSCRIPTION
    }

    private final String mProductId;
    private final ProductType mType;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;
    /** The store's own product object (ProductDetails on Google, Product on Amazon). */
    private final Object mSourceData;

    public ProductData(String productId, ProductType type, String priceCurrencyCode, long priceAmountMicros,
                       Object sourceData) {
        mProductId = productId;
        mType = type;
        mPriceCurrencyCode = priceCurrencyCode;
        mPriceAmountMicros = priceAmountMicros;
        mSourceData = sourceData;
    }

    public String getProductId() {
        return mProductId;
    }

    public ProductType getType() {
        return mType;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public Object getSourceData() {
        return mSourceData;
    }

    @Override
    public String toString() {
        // The price prints as raw micros, so 1.99 USD shows as 1990000 USD.
        return "ProductData{" + mProductId + ", " + mType + ", " + mPriceAmountMicros + " " + mPriceCurrencyCode + "}";
    }
}

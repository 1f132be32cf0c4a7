// Stand-in for Amazon IAP's Product: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mPrice;

    public Product(String sku, ProductType productType, String price) {
        mSku = sku;
        mProductType = productType;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    /** Formatted for the marketplace, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "Product{" + mSku + ", " + mProductType + ", " + mPrice + "}";
    }
}

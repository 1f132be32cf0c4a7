/*
 * Wraps Amazon's asynchronous purchasing calls in AmazonServiceProxy and converts its results to
 * ProductData and PurchaseData. init registers the proxy and fetches the user's data, whose
 * marketplace later gives the currency of product prices. Loaded products go into
 * ProductDataManager; a completed buy is reported to the buy callback and the global callback, a
 * consumable is saved for restoring, and only then is fulfillment sent. queryPurchases restores
 * and fulfills each owned, uncanceled receipt.
 */
package com.drarania.purchase.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseCallbackManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.amazon.listener.AmazonBuyListener;
import com.drarania.purchase.amazon.listener.AmazonProductListener;
import com.drarania.purchase.amazon.listener.AmazonPurchaseListener;
import com.drarania.purchase.amazon.listener.AmazonUserDataListener;
import com.drarania.purchase.listener.BuyCallback;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseDataListener;
import com.drarania.purchase.restore.PurchaseRestoreManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Drives the Amazon Appstore through AmazonServiceProxy and turns its answers into the SDK's
 * data. Completed purchases are fulfilled once the game has them.
 */
class AmazonClient {
    private static final String TAG = "Purchase_AmazonClient";

    private final AmazonServiceProxy mServiceProxy = new AmazonServiceProxy();
    /** The user's marketplace gives the currency of the formatted prices. */
    private volatile UserData mUserData;

    private static class Holder {
        private static final AmazonClient INSTANCE = new AmazonClient();
    }

    static AmazonClient get() {
        return Holder.INSTANCE;
    }

    void init(PurchaseInitParameter purchaseInitParameter, ConnectedCallback callback) {
        // The proxy must be registered before any request below, since Amazon delivers every
        // response to it.
        PurchasingService.registerListener(purchaseInitParameter.getContext(), mServiceProxy);
        mServiceProxy.getUserData(new AmazonUserDataListener() {
            @Override
            public void onSuccess(UserData userData) {
                PurchaseLogUtil.log(TAG, "init success, marketplace: " + userData.getMarketplace());
                // Set before the connected callback runs, so products queried after connecting
                // already get a currency.
                mUserData = userData;
                callback.onSuccess();
            }

            @Override
            public void onFail(PurchaseError error) {
                callback.onFail(error);
            }
        });
    }

    void queryProduct(List<String> productIds, ProductDataListener listener) {
        // The set drops duplicate ids before the request.
        mServiceProxy.queryProduct(new HashSet<>(productIds), new AmazonProductListener() {
            @Override
            public void onSuccess(Map<String, Product> productMap) {
                List<ProductData> productDataList = new ArrayList<>();
                for (Product product : productMap.values()) {
                    // Amazon's type is mapped by enum name, so ProductData.ProductType must
                    // contain each Amazon type name; valueOf throws IllegalArgumentException for a
                    // name it lacks.
                    ProductData productData = new ProductData(product.getSku(),
                            ProductData.ProductType.valueOf(product.getProductType().name()),
                            currency(), micros(product.getPrice()), product);
                    ProductDataManager.get().updateProduct(product.getSku(), productData);
                    productDataList.add(productData);
                }
                listener.onSuccess(productDataList);
            }

            @Override
            public void onFail(PurchaseError error) {
                listener.onFail(error);
            }
        });
    }

    void buy(String sku, BuyCallback callback) {
        mServiceProxy.buy(sku, new AmazonBuyListener() {
            @Override
            public void onSuccess(Receipt receipt) {
                // Order matters: the game is told through both callbacks, a consumable is saved
                // for restore, and fulfillment is notified last.
                PurchaseData purchaseData = generate(receipt);
                callback.onSuccess(purchaseData);
                PurchaseCallbackManager.get().onSuccess(purchaseData);
                if (receipt.getProductType() == ProductType.CONSUMABLE) {
                    PurchaseRestoreManager.get().savePurchase(purchaseData, "consumable");
                }
                mServiceProxy.notifyFulfillment(receipt.getReceiptId());
            }

            @Override
            public void onFail(PurchaseError error) {
                callback.onFail(error);
            }
        });
    }

    /**
     * The owned purchases without canceled ones. Each is restored to the game (once for a
     * consumable) and fulfilled, also when no listener waits.
     */
    void queryPurchases(PurchaseDataListener listener) {
        mServiceProxy.queryPurchases(new AmazonPurchaseListener() {
            @Override
            public void onSuccess(List<Receipt> receipts) {
                List<PurchaseData> purchaseDataList = new ArrayList<>();
                for (Receipt receipt : receipts) {
                    // Canceled receipts are neither reported, restored nor fulfilled.
                    if (!receipt.isCanceled()) {
                        purchaseDataList.add(generate(receipt));
                    }
                }
                if (listener != null) {
                    listener.onSuccess(purchaseDataList);
                }
                // Runs after the listener, with or without one, so owned purchases are restored
                // and fulfilled even when the caller passed null.
                for (PurchaseData purchaseData : purchaseDataList) {
                    PurchaseRestoreManager.get().restorePurchase(purchaseData);
                    mServiceProxy.notifyFulfillment(purchaseData.getToken());
                }
            }

            @Override
            public void onFail(PurchaseError error) {
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
    }

    /** Receipts have no order id; the receipt id is both order id and token. */
    private static PurchaseData generate(Receipt receipt) {
        return new PurchaseData(receipt.getSku(), receipt.getReceiptId(), receipt.getReceiptId(),
                receipt.getPurchaseDate().getTime(), receipt);
    }

    private String currency() {
        UserData userData = mUserData;
        if (userData == null) {
            return null;
        }
        // The marketplace is used as a country code, e.g. "US" gives a locale whose currency code
        // is "USD".
        return Currency.getInstance(new Locale("", userData.getMarketplace())).getCurrencyCode();
    }

    /**
     * "$1.99", "1,99 €" or "¥120" to micros; the last separator followed by one or two digits is
     * the decimal point.
     */
    static long micros(String price) {
        // Keeps digits and separators: "1,99 €" becomes "1,99", "¥120" becomes "120".
        String number = price.replaceAll("[^0-9.,]", "");
        int point = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        String decimals = "";
        // A separator with one or two digits after it is the decimal point: "1,99" gives decimals
        // "99" and "1.234,5" gives "5"; in "1,234" three digits follow, so the comma is a
        // thousands separator and stays in the whole part.
        if (point >= 0 && number.length() - point - 1 <= 2) {
            decimals = number.substring(point + 1);
            number = number.substring(0, point);
        }
        String whole = number.replaceAll("[.,]", "");
        // The number is rebuilt with a dot: "$1.99" gives "1.99", so 1990000 micros; "¥120" gives
        // "120.0", so 120000000; "1.234,5" gives "1234.5", so 1234500000; a price with no digits
        // gives "0.0", so 0.
        return new BigDecimal((whole.isEmpty() ? "0" : whole) + "." + (decimals.isEmpty() ? "0" : decimals))
                .movePointRight(6).longValue();
    }
}

// Stand-in for Amazon IAP's PurchasingService: the Amazon Appstore can't run here, and the SDK on
// Maven Central (3.0.3) lacks the PENDING purchase status the code uses. It answers through the
// registered listener, on the main thread, from the stand-in store (standin.StandInStore): user
// data succeeds; product data returns the listed skus; a purchase answers unpaid (FAILED) unless a
// test switched the store to paid or pending, INVALID_SKU for an unlisted sku, ALREADY_PURCHASED
// for an owned entitlement; purchase updates return the receipts of the owned purchases.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.StandInStore;

public final class PurchasingService {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    private static ProductType type(String sku) {
        return ProductType.valueOf(StandInStore.find(sku).type.toUpperCase(Locale.US));
    }

    private static Receipt receipt(StandInStore.Sale sale) {
        return new Receipt(sale.token, sale.sku, type(sale.sku), new Date(sale.time), sale.canceled);
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        UserData userData = new UserData("US");
        sMainHandler.post(() -> sListener.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, userData)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            StandInStore.Item item = StandInStore.find(sku);
            if (item != null) {
                products.put(sku, new Product(sku, type(sku), item.formattedPrice()));
            }
        }
        sMainHandler.post(() -> sListener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        sMainHandler.post(() -> {
            List<Receipt> receipts = new ArrayList<>();
            for (StandInStore.Sale sale : StandInStore.OWNED) {
                if (!sale.pending) {
                    receipts.add(receipt(sale));
                }
            }
            sListener.onPurchaseUpdatesResponse(
                    new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts));
        });
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponse.RequestStatus status;
        StandInStore.Sale sale = null;
        if (StandInStore.find(sku) == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (type(sku) != ProductType.CONSUMABLE && owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            sale = StandInStore.sell(sku);
            status = sale == null ? PurchaseResponse.RequestStatus.FAILED
                    : sale.pending ? PurchaseResponse.RequestStatus.PENDING : PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        StandInStore.Sale sold = sale;
        PurchaseResponse.RequestStatus answer = status;
        // The receipt is made when the answer arrives, so a test may cancel the sale before that.
        sMainHandler.post(() -> sListener.onPurchaseResponse(new PurchaseResponse(id, answer,
                answer == PurchaseResponse.RequestStatus.SUCCESSFUL ? receipt(sold) : null)));
        return id;
    }

    private static boolean owns(String sku) {
        for (StandInStore.Sale sale : StandInStore.OWNED) {
            if (sale.sku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** A fulfilled consumable leaves the store's purchases; anything else is marked fulfilled. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        StandInStore.Sale sale = StandInStore.owned(receiptId);
        if (sale != null && result == FulfillmentResult.FULFILLED) {
            sale.acknowledged = true;
            if (type(sale.sku) == ProductType.CONSUMABLE) {
                StandInStore.OWNED.remove(sale);
            }
        }
    }
}

/*
 * Converts Billing's Purchase into PurchaseData and ProductDetails into ProductData, choosing
 * type, currency and price. Subscriptions read only the first offer's pricing phases; in-app
 * products take the type the game recorded in ProductDataManager, so that must be set before
 * details are converted.
 */
package com.drarania.purchase.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;

import java.util.Collections;
import java.util.List;

/**
 * Turns Billing's objects into the SDK's.
 */
public class GoogleDataHelper {

    private GoogleDataHelper() {
    }

    public static PurchaseData generate(Purchase purchase) {
        // Only the first product id of a purchase is kept; a purchase with several products is
        // reported under that one.
        return new PurchaseData(purchase.getProducts().get(0), purchase.getOrderId(), purchase.getPurchaseToken(),
                purchase.getPurchaseTime(), purchase);
    }

    /**
     * In-app products take the type the game gave the id (consumable or entitled, entitled when
     * not given); the price is the one-time offer's, for subscriptions the first offer's first
     * paid phase.
     */
    public static ProductData generate(ProductDetails productDetails) {
        String productId = productDetails.getProductId();
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            ProductDetails.PricingPhase price = null;
            // The pick is replaced only while the current pick is free: phases of 0, 4990000 and
            // 9990000 micros give 4990000, all-free phases give the last, and no phases leave
            // null, giving currency null and price 0.
            for (ProductDetails.PricingPhase phase : firstOfferPhases(productDetails)) {
                if (price == null || price.getPriceAmountMicros() == 0) {
                    price = phase;
                }
            }
            return new ProductData(productId, ProductData.ProductType.SUBSCRIPTION,
                    price == null ? null : price.getPriceCurrencyCode(),
                    price == null ? 0 : price.getPriceAmountMicros(), productDetails);
        }
        // Only a recorded CONSUMABLE counts; an id with no type, or any other recorded type,
        // becomes ENTITLED.
        ProductData.ProductType type = ProductDataManager.get().getProductType(productId) == ProductData.ProductType.CONSUMABLE
                ? ProductData.ProductType.CONSUMABLE : ProductData.ProductType.ENTITLED;
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return new ProductData(productId, type, offer.getPriceCurrencyCode(), offer.getPriceAmountMicros(), productDetails);
    }

    /** Whether the first subscription offer, the one buy uses, has a free (trial) phase. */
    public static boolean isFreeTrial(ProductDetails productDetails) {
        // True when any phase of the first offer costs 0 micros; false when there is no offer.
        for (ProductDetails.PricingPhase phase : firstOfferPhases(productDetails)) {
            if (phase.getPriceAmountMicros() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty list for a product with no subscription offers, so callers can loop without
     * a null check.
     */
    private static List<ProductDetails.PricingPhase> firstOfferPhases(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return Collections.emptyList();
        }
        return offers.get(0).getPricingPhases().getPricingPhaseList();
    }
}

// Stand-in for Google Play Billing's ProductDetails: the Play store can't run here (see BillingClient).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Built from a product of the stand-in's list: one-time offer for in-app, one offer for subs. */
public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final PricingPhase mPrice;

    ProductDetails(String productId, String productType, long priceMicros, String currency) {
        mProductId = productId;
        mProductType = productType;
        mPrice = new PricingPhase(priceMicros, currency);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(mProductType) ? new OneTimePurchaseOfferDetails(mPrice) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Each subscription gets exactly one offer with a single pricing phase, and its token is
        // "offer-" plus the product id, while Play Billing's offer tokens are opaque strings
        // issued by the store.
        return BillingClient.ProductType.SUBS.equals(mProductType)
                ? Collections.singletonList(new SubscriptionOfferDetails("offer-" + mProductId, mPrice)) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + mProductId + ", " + mProductType + ", " + mPrice.getPriceAmountMicros() + " " + mPrice.getPriceCurrencyCode() + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase mPrice;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            mPrice = price;
        }

        public long getPriceAmountMicros() {
            return mPrice.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return mPrice.getPriceCurrencyCode();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            mOfferToken = offerToken;
            mPricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }
}

/*
 * Maps a numeric code to a PurchaseError with a fixed message; the code is kept as given. Codes
 * come either from Billing's BillingResponseCode constants or from the SDK's own values 100 to
 * 400, which describe purchase updates without purchases, unloaded products, unspecified states
 * and pending purchases.
 */
package com.drarania.purchase.google;

import com.android.billingclient.api.BillingClient;
import com.drarania.purchase.PurchaseError;

/**
 * Errors of the Google Play purchase flow: Billing's response codes and the SDK's own (100-400).
 */
public class GooglePurchaseError {

    private GooglePurchaseError() {
    }

    /**
     * The code passes through unchanged; only the message comes from the table below.
     */
    public static PurchaseError get(int code) {
        return new PurchaseError(code, message(code));
    }

    private static String message(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "service timeout";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "feature not supported";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "service disconnected";
            case BillingClient.BillingResponseCode.OK:
                return "ok";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "user canceled";
            // Billing's SERVICE_UNAVAILABLE; the SDK also uses 2 for a product that is not loaded.
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "service unavailable or product not loaded";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "billing unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "item unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "developer error";
            case BillingClient.BillingResponseCode.ERROR:
                return "error";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "item already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "item not owned";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "network error";
            // The SDK's own codes; a case label equal to a Billing constant above would not
            // compile, so they can never clash with those.
            case 100:
                return "purchase updated without purchases";
            case 200:
                return "purchased product not loaded";
            case 300:
                return "purchase state unspecified";
            case 400:
                return "purchase pending";
            // Any other value, including Billing codes without a case here, gets "unknown error".
            default:
                return "unknown error";
        }
    }
}

package com.drarania.purchase.amazon;

import com.drarania.purchase.PurchaseError;

/**
 * Errors of the Amazon purchase flow: one code per request status of Amazon's responses (a status
 * means the same in each), and 1002 for a product that is not loaded.
 */
public class AmazonPurchaseError {

    private AmazonPurchaseError() {
    }

    public static PurchaseError get(int code) {
        return new PurchaseError(code, message(code));
    }

    /** A status of UserDataResponse, ProductDataResponse, PurchaseResponse or PurchaseUpdatesResponse. */
    public static PurchaseError get(Enum<?> requestStatus) {
        switch (requestStatus.name()) {
            case "FAILED":
                return get(1001);
            case "INVALID_SKU":
                return get(1003);
            case "ALREADY_PURCHASED":
                return get(1004);
            case "NOT_SUPPORTED":
                return get(1005);
            case "PENDING":
                return get(1006);
            default:
                return get(1000);
        }
    }

    private static String message(int code) {
        switch (code) {
            case 1001:
                return "failed or canceled";
            case 1002:
                return "unknown or unloaded product id";
            case 1003:
                return "invalid sku";
            case 1004:
                return "already purchased";
            case 1005:
                return "not supported";
            case 1006:
                return "purchase pending";
            default:
                return "unknown error";
        }
    }
}

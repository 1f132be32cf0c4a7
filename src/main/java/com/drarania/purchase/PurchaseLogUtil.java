package com.drarania.purchase;

import android.util.Log;

/**
 * Log output of the purchase SDK.
 */
public final class PurchaseLogUtil {

    private PurchaseLogUtil() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}

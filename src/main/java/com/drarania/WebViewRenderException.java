package com.drarania;

import android.util.Log;

/**
 * Reports a WebView renderer crash that a WebView client has handled.
 */
public class WebViewRenderException {
    private static final String TAG = "WebViewRenderException";

    public static void notify(Object source) {
        try {
            String name = source == null ? "unknown" : source.getClass().getName();
            Log.e(TAG, "WebView render process gone, handled by " + name);
        } catch (Throwable ignored) {
            // Reporting must never crash the app.
        }
    }
}

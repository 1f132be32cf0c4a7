package com.drarania.abcenter.util;

import com.drarania.unity.analytics.GameAnalytics;

/**
 * Hands AB-test values to analytics as event properties.
 */
public class AbCenterAnalyzeUtil {
    private static final String TAG = "AbCenterAnalyzeUtil";

    public static void setEventProperty(String key, String value) {
        GameAnalytics.setEventProperty(key, value);
    }
}

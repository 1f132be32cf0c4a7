/*
 * Passes values from the AB module to GameAnalytics: setEventProperty and sendEvent forward their
 * arguments unchanged.
 */
package com.drarania.abcenter.util;

import android.os.Bundle;

import com.drarania.unity.analytics.GameAnalytics;

/**
 * Hands AB-test values and events to analytics.
 */
public class AbCenterAnalyzeUtil {
    private static final String TAG = "AbCenterAnalyzeUtil";

    public static void setEventProperty(String key, String value) {
        GameAnalytics.setEventProperty(key, value);
    }

    public static void sendEvent(String eventName, Bundle bundle) {
        GameAnalytics.send(eventName, bundle);
    }
}

/*
 * Thin static front for the game's analytics: each call goes to the AnalyzeManager singleton, with
 * a platform mask where one applies.
 */
package com.drarania.unity.analytics;

import android.os.Bundle;

import com.drarania.analyze.AnalyzeManager;

/**
 * The game's analytics calls. platforms is a bit mask: 1 AppsFlyer, 2 Facebook, 4 Firebase,
 * 8 the event server.
 */
public class GameAnalytics {
    private static final String TAG = "GameAnalytics";
    /**
     * 2|4|8 = 14, which covers Facebook, Firebase and the event server and leaves out AppsFlyer's
     * bit 1.
     */
    private static final int DEFAULT_PLATFORMS = 2 | 4 | 8;

    public static void setAfConversionData(String json) {
        AnalyzeManager.get().setAfConversionData(json);
    }

    public static String getAfConversionData() {
        return AnalyzeManager.get().getAfConversionData();
    }

    public static void send(String eventName, Bundle bundle) {
        send(eventName, bundle, DEFAULT_PLATFORMS);
    }

    public static void send(String eventName, Bundle bundle, int platforms) {
        // null means there is no value to sum; the four-argument overload passes its double
        // instead.
        AnalyzeManager.get().send(eventName, bundle, null, platforms);
    }

    public static void send(String eventName, Bundle bundle, double valueToSum, int platforms) {
        AnalyzeManager.get().send(eventName, bundle, valueToSum, platforms);
    }

    public static void sendEvent(String eventName, Bundle bundle, int platforms) {
        // Same as the three-argument send.
        send(eventName, bundle, platforms);
    }

    // AdEventListener looks this up by reflection: keep it public static (String, String).
    public static void setEventProperty(String key, String value) {
        AnalyzeManager.get().setEventProperty(key, value);
    }

    public static void setUserProperty(String key, String value, int platforms) {
        // platforms selects the targets with the same bit mask that send uses.
        AnalyzeManager.get().setUserProperty(key, value, platforms);
    }
}

/*
 * Keeps one process-wide instance. The static init wires the AppsFlyer conversion listener to the
 * caller's AppsflyerCallback and starts tracking without touching instance state. send and
 * setUserProperty fan each call out over the platform bit mask. Event properties and the stored
 * conversion JSON are shared state guarded by the instance lock, so the methods that read or write
 * them are synchronized.
 */
package com.drarania.analyze;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.drarania.analyze.platform.AppsflyerCallback;
import com.drarania.unity.analytics.AnalyticsLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts attribution and delivers events to the platforms picked by a bit mask: 1 AppsFlyer,
 * 2 Facebook, 4 Firebase, 8 the event server. Events may be sent before init.
 * Stand-in delivery: those SDKs and the server are outside code, so each delivery is one log line
 * (tag AnalyzeManager) naming platform, event and params; attribution comes from the AppsFlyer stand-in.
 */
public class AnalyzeManager {
    private static final String TAG = "AnalyzeManager";
    /**
     * PLATFORM_BITS and PLATFORM_NAMES are parallel arrays: index i pairs a mask bit with its
     * platform name, so both must change together.
     */
    private static final int[] PLATFORM_BITS = {1, 2, 4, 8};
    private static final String[] PLATFORM_NAMES = {"AppsFlyer", "Facebook", "Firebase", "Server"};
    private static final int FACEBOOK = 2;

    /**
     * TreeMap keeps property keys sorted, so every logged params map lists its keys
     * alphabetically.
     */
    private final Map<String, String> mEventProperties = new TreeMap<>();
    private String mAfConversionData;

    private static class Holder {
        private static final AnalyzeManager INSTANCE = new AnalyzeManager();
    }

    public static AnalyzeManager get() {
        return Holder.INSTANCE;
    }

    private AnalyzeManager() {
    }

    public static void init(AnalyzeParams params) {
        AnalyticsLogger.debug(TAG, "init: productionId = " + params.getProductionId()
                + ", versionName = " + params.getVersionName() + ", devMode = " + params.isDevMode()
                + ", logLevel = " + params.getLogLevel());
        final AppsflyerCallback callback = params.getAppsflyerCallback();
        AppsFlyerLib.getInstance().init(params.getAfDevKey(), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Map<String, String> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                    // String.valueOf turns each conversion value into text, and a null value
                    // becomes "null".
                    map.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                // A null callback drops the result; the Builder does not require one.
                if (callback != null) {
                    callback.onConversionDataSuccess(map);
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                if (callback != null) {
                    callback.onConversionDataFail(errorMessage);
                }
            }
        }, params.getApplication());
        // start comes after init, so the conversion listener is already registered when tracking
        // begins.
        AppsFlyerLib.getInstance().start(params.getApplication());
    }

    public synchronized void setAfConversionData(String json) {
        mAfConversionData = json;
    }

    public synchronized String getAfConversionData() {
        return mAfConversionData;
    }

    /** Event properties go with every later event. */
    public synchronized void setEventProperty(String key, String value) {
        mEventProperties.put(key, value);
    }

    /** valueToSum, when not null, is the value Facebook sums. */
    public synchronized void send(String eventName, Bundle bundle, Double valueToSum, int platforms) {
        // The stored properties are copied first, so a bundle key with the same name overrides
        // that property for this event only.
        Map<String, Object> params = new TreeMap<>(mEventProperties);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                params.put(key, bundle.get(key));
            }
        }
        // Each set bit produces one delivery; platforms = 5 (1|4) logs the event for AppsFlyer and
        // Firebase, and bits above 8 are ignored.
        for (int i = 0; i < PLATFORM_BITS.length; i++) {
            if ((platforms & PLATFORM_BITS[i]) == 0) {
                continue;
            }
            // valueToSum appears only in the Facebook line; no other platform gets it.
            String sum = PLATFORM_BITS[i] == FACEBOOK && valueToSum != null ? " valueToSum=" + valueToSum : "";
            deliver(PLATFORM_NAMES[i] + " " + eventName + sum + " " + params);
        }
    }

    public synchronized void setUserProperty(String key, String value, int platforms) {
        for (int i = 0; i < PLATFORM_BITS.length; i++) {
            if ((platforms & PLATFORM_BITS[i]) != 0) {
                deliver(PLATFORM_NAMES[i] + " user_property " + key + "=" + value);
            }
        }
    }

    /**
     * Every delivery ends here as one info-level log line.
     */
    private static void deliver(String line) {
        Log.i(TAG, line);
    }
}

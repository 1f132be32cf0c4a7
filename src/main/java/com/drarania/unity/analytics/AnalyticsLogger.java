/*
 * Holds one process-wide log level and checks it before each write.
 */
package com.drarania.unity.analytics;

import android.util.Log;

/**
 * Analytics log util. Levels: 4 DEBUG, 3 INFO, 2 WARN, 1 ERROR; any other value is silent.
 */
public class AnalyticsLogger {
    private static final String TAG = "AnalyticsLogger";
    private static int sLogLevel = 3;

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    private static boolean isOn(int level) {
        // True when the current level lies between the requested level and 4. At the default of 3,
        // info and getVerbose pass but debug does not. At 5 or at 0, nothing passes.
        return sLogLevel >= level && sLogLevel <= 4;
    }

    public static boolean getVerbose() {
        return isOn(3);
    }

    public static void debug(String tag, String msg) {
        if (isOn(4)) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (isOn(3)) {
            Log.i(tag, msg);
        }
    }
}

/*
 * Global switch for AbTest logs, set from the init params at the start of init; log writes at info
 * level only when the switch is on.
 */
package com.minovex.abtest.util;

import android.util.Log;

public class AbTestLog {
    private static final String TAG = "AbTest";

    private static boolean sShowLog;

    public static void setShowLog(boolean showLog) {
        sShowLog = showLog;
    }

    public static boolean isShowLog() {
        return sShowLog;
    }

    public static void log(String msg) {
        if (sShowLog) {
            Log.i(TAG, msg);
        }
    }
}

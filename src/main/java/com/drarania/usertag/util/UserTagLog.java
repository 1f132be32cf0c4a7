package com.drarania.usertag.util;

import android.util.Log;

/**
 * The user-tag SDK's log: silent unless the init parameter asks for logs.
 */
public class UserTagLog {

    private static volatile boolean sShowLog;

    public static void setShowLog(boolean showLog) {
        sShowLog = showLog;
    }

    public static void i(String tag, String msg) {
        if (sShowLog) {
            Log.i(tag, msg);
        }
    }
}

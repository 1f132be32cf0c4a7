/*
 * Forwards info messages to android.util.Log under the caller's tag.
 */
package com.drarania.learningsanalyze.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

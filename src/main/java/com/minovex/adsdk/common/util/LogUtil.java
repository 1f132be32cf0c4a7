/*
 * Routes SDK log calls to android.util.Log and checks BaseMinovexAd.isShowLog() on every call
 * rather than caching it, so changing that flag takes effect at once. Info messages go through
 * logLongMessage, which cuts them into fixed-size pieces, while warnings and errors are passed to
 * Log whole.
 */
package com.minovex.adsdk.common.util;

import android.util.Log;

import com.minovex.adsdk.common.BaseMinovexAd;

/**
 * Every method here is a no-op unless BaseMinovexAd.isShowLog() is true; only i() splits long
 * messages.
 */
public class LogUtil {

    /**
     * Chunk size in characters used by logLongMessage.
     */
    private static final int MAX_LOG_LENGTH = 4000;

    public static void i(String tag, String msg) {
        if (!BaseMinovexAd.isShowLog()) {
            return;
        }
        logLongMessage(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!BaseMinovexAd.isShowLog()) {
            return;
        }
        Log.w(tag, msg);
    }

    public static void e(String tag, String errorMsg) {
        if (!BaseMinovexAd.isShowLog()) {
            return;
        }
        Log.e(tag, errorMsg);
    }

    public static void e(String tag, String errorMsg, Throwable e) {
        if (!BaseMinovexAd.isShowLog()) {
            return;
        }
        Log.e(tag, errorMsg, e);
    }

    public static boolean isShowLog() {
        return BaseMinovexAd.isShowLog();
    }

    // Logcat truncates long lines, so split the message into chunks
    private static void logLongMessage(String tag, String msg) {
        // Messages of MAX_LOG_LENGTH characters or fewer take the single-call branch. A
        // 9000-character message is logged as pieces [0,4000), [4000,8000) and [8000,9000), each
        // under the same tag; a null msg throws NullPointerException here.
        if (msg.length() > MAX_LOG_LENGTH) {
            for (int i = 0; i < msg.length(); i += MAX_LOG_LENGTH) {
                int max;
                if (MAX_LOG_LENGTH + i < msg.length()) {
                    max = MAX_LOG_LENGTH + i;
                } else {
                    max = msg.length();
                }
                String chunk = msg.substring(i, max);
                Log.i(tag, chunk);
            }
        } else {
            Log.i(tag, msg);
        }
    }

}

package com.minovex.adsdk.common;

/**
 * Base of the ad SDK entry class: the log switch every SDK log line checks.
 */
public class BaseMinovexAd {
    private static final String TAG = "ADSDK_BaseMinovexAd";

    private static volatile boolean sShowLog;

    public static boolean isShowLog() {
        return sShowLog;
    }

    public static void setShowLog(boolean showLog) {
        sShowLog = showLog;
    }
}

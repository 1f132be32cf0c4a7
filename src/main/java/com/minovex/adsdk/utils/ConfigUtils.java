package com.minovex.adsdk.utils;

/**
 * Version code of the ad config in use, read by the remote request as "what the client has".
 */
public class ConfigUtils {
    private static final String TAG = "ADSDK_ConfigUtils";

    private static volatile long sAdVersionCode;

    public static void setAdVersionCode(long versionCode) {
        sAdVersionCode = versionCode;
    }

    public static long getAdVersionCode() {
        return sAdVersionCode;
    }
}

package com.minovex.adsdk.utils;

/**
 * State of the algorithm ("IBM") requests: the last media source sent and the sign secret.
 */
public class IBMUtils {
    private static final String TAG = "ADSDK_IBMUtils";

    /**
     * System property holding the algorithm sign secret.
     */
    public static final String KEY_ALGORITHM_SECRET = "minovex.algorithm.secret";

    private static volatile String sMediaSource;

    public static void setMediaSource(String mediaSource) {
        sMediaSource = mediaSource;
    }

    public static String getMediaSource() {
        return sMediaSource;
    }

    /**
     * "" when the setting is absent.
     */
    public static String getSecretKey() {
        return System.getProperty(KEY_ALGORITHM_SECRET, "");
    }
}

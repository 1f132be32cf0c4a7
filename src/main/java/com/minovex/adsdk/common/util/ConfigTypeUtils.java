package com.minovex.adsdk.common.util;

/**
 * Which kind of config the session runs on; "algorithm" once the algorithm config is in use.
 */
public class ConfigTypeUtils {
    private static final String TAG = "ADSDK_ConfigTypeUtils";

    public static final String CONFIG_TYPE_ALGORITHM = "algorithm";

    private static volatile String sConfigType;

    public static void setConfigType(String configType) {
        sConfigType = configType;
    }

    public static boolean isAlgorithmType() {
        return CONFIG_TYPE_ALGORITHM.equals(sConfigType);
    }
}

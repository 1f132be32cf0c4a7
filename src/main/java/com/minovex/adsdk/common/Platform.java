package com.minovex.adsdk.common;

/**
 * Ad networks. The names are the requestNetwork values of the ad config.
 */
public enum Platform {
    APPLOVINMAX("applovinmax"),
    MSP("msp"),
    LEARNINGS("learnings"),
    APS("aps"),
    ADMOB("admob"),
    FACEBOOK("facebook"),
    UNKNOWN("unknown");

    private static final String TAG = "ADSDK_Platform";

    public final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean valid() {
        return this != UNKNOWN;
    }

    /**
     * UNKNOWN, never null, for a name no network has.
     */
    public static Platform fromStr(String name) {
        for (Platform platform : values()) {
            if (platform.name.equalsIgnoreCase(name)) {
                return platform;
            }
        }
        return UNKNOWN;
    }
}

package com.minovex.adsdk.common;

/**
 * Ad formats. The names are the placementType / adType values of the ad config and the keys of
 * the algorithm server's JSON.
 */
public enum AdType {
    REWARDED("reward"),
    SPLASH("splash"),
    INTERSTITIAL("interstitial"),
    BANNER("banner"),
    NATIVE("native"),
    UNKNOWN("unknown");

    private static final String TAG = "ADSDK_AdType";

    private final String mName;

    AdType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean valid() {
        return this != UNKNOWN;
    }

    /**
     * UNKNOWN, never null, for a name no format has.
     */
    public static AdType fromStr(String name) {
        for (AdType type : values()) {
            if (type.mName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

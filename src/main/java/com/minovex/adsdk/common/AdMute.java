package com.minovex.adsdk.common;

/**
 * The host's mute switch; adapters read it when they play an ad.
 */
public class AdMute {
    private static final String TAG = "ADSDK_AdMute";

    private static volatile boolean sMute;

    public static void muteAd(boolean mute) {
        sMute = mute;
    }

    public static boolean isMute() {
        return sMute;
    }
}

package com.minovex.adsdk.common;

/**
 * Size of a splash ad in dp, set per placement by the host.
 */
public class AdSize {
    private static final String TAG = "ADSDK_AdSize";

    /**
     * Fills the screen in that direction.
     */
    public static final int FULL = -1;

    private final int mWidthDp;
    private final int mHeightDp;

    public AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    public static AdSize getDefaultAdSize() {
        return new AdSize(FULL, FULL);
    }

    public int getWidthDp() {
        return mWidthDp;
    }

    public int getHeightDp() {
        return mHeightDp;
    }
}

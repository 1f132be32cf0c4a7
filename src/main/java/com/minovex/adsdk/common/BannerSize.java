package com.minovex.adsdk.common;

/**
 * Size of a banner in dp, set per placement by the host.
 */
public class BannerSize {
    private static final String TAG = "ADSDK_BannerSize";

    private final int mWidthDp;
    private final int mHeightDp;

    public BannerSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    /**
     * The standard 320 x 50 banner.
     */
    public static BannerSize getDefault() {
        return new BannerSize(320, 50);
    }

    public int getWidthDp() {
        return mWidthDp;
    }

    public int getHeightDp() {
        return mHeightDp;
    }
}

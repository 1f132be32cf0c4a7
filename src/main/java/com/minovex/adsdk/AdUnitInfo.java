/*
 * Copies the public facts of an AdUnit (placement, unit id, network and format names, eCPM) into a
 * plain value the host can keep. Both generate methods return a new object. A null unit leaves
 * every field unset, which isEmpty detects through the null unit id.
 */
package com.minovex.adsdk;

import com.minovex.adsdk.core.AdUnit;

/**
 * What the host learns about the ad unit a call concerned; empty when there was none.
 */
public class AdUnitInfo {
    private static final String TAG = "ADSDK_AdUnitInfo";

    private String mPlacementId;
    private String mAdUnitId;
    private String mPlatform;
    private String mAdType;
    /**
     * Stays 0.0 in an empty info.
     */
    private double mEcpm;

    public AdUnitInfo() {
    }

    public static AdUnitInfo generate() {
        return new AdUnitInfo();
    }

    public static AdUnitInfo generate(AdUnit adUnit) {
        AdUnitInfo info = new AdUnitInfo();
        if (adUnit != null) {
            info.mPlacementId = adUnit.getPlacementId();
            info.mAdUnitId = adUnit.getAdUnitId();
            // A non-null unit is expected to have a platform and an ad type; their names are
            // stored, not the enum values.
            info.mPlatform = adUnit.getPlatform().getName();
            info.mAdType = adUnit.getAdType().getName();
            info.mEcpm = adUnit.getEcpm();
        }
        return info;
    }

    public boolean isEmpty() {
        return mAdUnitId == null;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getAdType() {
        return mAdType;
    }

    /**
     * Price per thousand impressions.
     */
    public double getEcpm() {
        return mEcpm;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "AdUnitInfo{empty}";
        }
        // Prints the fields in the order they are declared, and the eCPM as a plain double.
        return "AdUnitInfo{" + mPlacementId + ", " + mAdUnitId + ", " + mPlatform + ", " + mAdType + ", ecpm " + mEcpm + "}";
    }
}

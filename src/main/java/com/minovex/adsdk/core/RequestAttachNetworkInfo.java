/*
 * An immutable value that only the static factory creates from an AttachNetwork; the network name
 * becomes a Platform, and the network's placement id is exposed as the ad unit id.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.core.config.model.AttachNetwork;

/**
 * An attached network of a unit, resolved to its platform.
 */
public class RequestAttachNetworkInfo {
    private final Platform mPlatform;
    private final String mAppId;
    private final String mAdUnitId;

    private RequestAttachNetworkInfo(Platform platform, String appId, String adUnitId) {
        mPlatform = platform;
        mAppId = appId;
        mAdUnitId = adUnitId;
    }

    public static RequestAttachNetworkInfo toRequestAttachNetworkInfo(AttachNetwork network) {
        // An unknown name gives Platform.UNKNOWN rather than null, so callers can test
        // getPlatform().valid().
        return new RequestAttachNetworkInfo(Platform.fromStr(network.getNetworkName()),
                network.getAppId(), network.getPlacementId());
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
}

package com.minovex.adsdk.ad.strategy.mrec;

import com.minovex.adsdk.ad.strategy.banner.BannerLoadImpl;

/**
 * A native placement that holds only banner units: its banners (MREC, sized by the host's
 * setBannerSize) load, show and refresh like a banner placement's.
 */
public class MRECLoadImpl extends BannerLoadImpl {
    private static final String TAG = "ADSDK_MRECLoadImpl";

    public MRECLoadImpl(String placementId) {
        super(placementId);
    }
}

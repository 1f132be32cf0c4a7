/*
 * Wraps a splash placement; the factory backs it with InterLoadImpl, the same loader interstitials
 * use, and show forwards to it.
 */
package com.minovex.adsdk.ad.control;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.factory.StrategyFactory;
import com.minovex.adsdk.core.AdUnit;

public class SplashAd extends BaseAd {

    public SplashAd(String placementId) {
        super(placementId);
    }

    @Override
    public LoadApi createLoadApi(String placementId) {
        return new StrategyFactory().createSplashAdLoadApi(placementId);
    }


    @Override
    public AdUnit show() {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            return loadApi.show();
        }
        // Falls back to BaseAd when no strategy exists.
        return super.show();
    }


}

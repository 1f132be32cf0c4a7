/*
 * Wraps an interstitial placement whose strategy is an InterLoadImpl from StrategyFactory; show
 * forwards to it.
 */
package com.minovex.adsdk.ad.control;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.factory.StrategyFactory;
import com.minovex.adsdk.core.AdUnit;

public class InterstitialAd extends BaseAd {

    public InterstitialAd(String placementId) {
        super(placementId);
    }


    @Override
    public LoadApi createLoadApi(String placementId) {
        return new StrategyFactory().createInterLoadApi(placementId);
    }


    @Override
    public AdUnit show() {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            return loadApi.show();
        }
        // With no strategy, the result comes from BaseAd's own show.
        return super.show();
    }


}

/*
 * Wraps a rewarded placement backed by RewardLoadImpl; show forwards to that strategy when one is
 * present.
 */
package com.minovex.adsdk.ad.control;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.factory.StrategyFactory;
import com.minovex.adsdk.core.AdUnit;

public class RewardedAd extends BaseAd {


    public RewardedAd(String placementId) {
        super(placementId);
    }

    @Override
    public LoadApi createLoadApi(String placementId) {
        return new StrategyFactory().createRewardLoadApi(placementId);
    }


    @Override
    public AdUnit show() {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            return loadApi.show();
        }
        // Without a strategy, BaseAd's show supplies the result.
        return super.show();
    }

}

/*
 * Maps each ad format to the LoadApi implementation that loads it, passing the placement id
 * through. Four methods just construct a loader, with splash reusing the interstitial one. The
 * native method first inspects the placement's ad units in DataRepository and narrows them before
 * choosing.
 */
package com.minovex.adsdk.ad.factory;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.LoadStrategyFactory;
import com.minovex.adsdk.ad.strategy.banner.BannerLoadImpl;
import com.minovex.adsdk.ad.strategy.inter.InterLoadImpl;
import com.minovex.adsdk.ad.strategy.mrec.MRECLoadImpl;
import com.minovex.adsdk.ad.strategy.nativead.NativeLoadImpl;
import com.minovex.adsdk.ad.strategy.reward.RewardLoadImpl;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.PlacementAdUnit;

public class StrategyFactory implements LoadStrategyFactory {

    @Override
    public LoadApi createRewardLoadApi(String placementId) {
        return new RewardLoadImpl(placementId);
    }

    @Override
    public LoadApi createInterLoadApi(String placementId) {
        return new InterLoadImpl(placementId);
    }

    @Override
    public LoadApi createBannerLoadApi(String placementId) {
        return new BannerLoadImpl(placementId);
    }


    @Override
    public LoadApi createNativeLoadApi(String placementId) {
        PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        boolean isNative = placementAdUnit.containsAdUnit(AdType.NATIVE);
        boolean isMrec = placementAdUnit.containsAdUnit(AdType.BANNER);
        LoadApi loadApi = null;
        // Native takes priority: a placement with both native and banner units gets NativeLoadImpl
        // and is narrowed to its native units.
        if (isNative) {
            placementAdUnit.keepOnlyAdUnits(AdType.NATIVE);
            loadApi = new NativeLoadImpl(placementId);
        } else if (isMrec) {
            placementAdUnit.keepOnlyAdUnits(AdType.BANNER);
            loadApi = new MRECLoadImpl(placementId);
        }
        return loadApi;
    }


    @Override
    public LoadApi createSplashAdLoadApi(String placementId) {
        return new InterLoadImpl(placementId);
    }


}

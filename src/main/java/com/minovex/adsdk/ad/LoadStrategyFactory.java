package com.minovex.adsdk.ad;

/**
 * Builds the load strategy of a placement by its format.
 */
public interface LoadStrategyFactory {
    LoadApi createRewardLoadApi(String placementId);

    LoadApi createInterLoadApi(String placementId);

    LoadApi createBannerLoadApi(String placementId);

    LoadApi createNativeLoadApi(String placementId);

    LoadApi createSplashAdLoadApi(String placementId);
}

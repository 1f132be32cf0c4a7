package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.AdError;

/**
 * What the host hears about one placement. Most callbacks get the network name;
 * onRewardedVideoCompleted gets the ad unit id.
 */
public interface IADListener {
    void onADLoaded(String platform);

    void onError(String platform, AdError error);

    void onADShow(String platform);

    void onADClick(String platform);

    void onADClose(String platform);

    void onRewardedVideoCompleted(String adUnitId);
}

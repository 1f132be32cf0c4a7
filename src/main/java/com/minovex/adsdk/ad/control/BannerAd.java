/*
 * Wraps a banner placement: the load strategy comes from StrategyFactory.createBannerLoadApi, and
 * show, destroy, pause and resume are forwarded to it. Each method reads the strategy through
 * getLoadApi and checks it for null first; the lifecycle calls then do nothing, while show falls
 * back to BaseAd's result.
 */
package com.minovex.adsdk.ad.control;

import android.view.ViewGroup;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.factory.StrategyFactory;
import com.minovex.adsdk.core.AdUnit;

public class BannerAd extends BaseAd {


    public BannerAd(String placementId) {
        super(placementId);
    }


    @Override
    public LoadApi createLoadApi(String placementId) {
        return new StrategyFactory().createBannerLoadApi(placementId);
    }


    @Override
    public AdUnit show(ViewGroup parentView) {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            return loadApi.show(parentView);
        }
        // Reached only when no strategy exists for this placement.
        return super.show(parentView);
    }

    @Override
    public void destroy() {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            loadApi.destroy();
        }
    }

    @Override
    public void pause(){
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            loadApi.pause();
        }
    }

    @Override
    public void resume(){
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            loadApi.resume();
        }
    }
}

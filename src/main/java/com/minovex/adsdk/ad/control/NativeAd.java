/*
 * Wraps a native placement, forwarding show, destroy, pause and resume to the strategy from
 * StrategyFactory.createNativeLoadApi. That factory returns NativeLoadImpl, MRECLoadImpl or null
 * depending on which ad unit types the placement holds, so every method guards against a null
 * strategy.
 */
package com.minovex.adsdk.ad.control;

import android.view.ViewGroup;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.factory.StrategyFactory;
import com.minovex.adsdk.core.AdUnit;

public class NativeAd extends BaseAd {


    public NativeAd(String placementId) {
        super(placementId);
    }


    @Override
    public LoadApi createLoadApi(String placementId) {
        return new StrategyFactory().createNativeLoadApi(placementId);
    }


    @Override
    public AdUnit show(ViewGroup parentView) {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            return loadApi.show(parentView);
        }
        // Taken when no strategy exists, for example for a placement with neither native nor
        // banner ad units.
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

/*
 * Rewarded-video strategy that picks a ready unit and hands display to a subclass's innerShow. It
 * refills by reloading after the ad closes, after a show error, or after a load error marked
 * retryable. Reward completion is forwarded to the placement's ad listener with the ad unit id
 * only.
 */
package com.minovex.adsdk.ad.strategy.reward;

import android.os.Bundle;

import com.minovex.adsdk.ad.loader.ReloadOpportunity;
import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.repository.AdapterRepository;

public abstract class RewardLoadApi extends BaseLoadStrategy {
    private static final String TAG = "ADSDK_RewardLoadApi";

    public RewardLoadApi(String placeId) {
        super(placeId);
    }

    @Override
    public AdUnit show() {
        AdUnit unit = getValidShowAdUnit();

        if (unit == null) {
            return null;
        }

        Adapter adapter = AdapterRepository.get().getLoadAdapter(unit.getPlatform());
        try {
            // A throwable here goes to onShowError below, which also schedules a SHOW_ERROR
            // reload; the method then returns null.
            return innerShow(adapter, unit);
        } catch (Throwable e) {
            e.printStackTrace();
            onShowError(unit.getAdUnitId(), AdError.AdShowFail.createExtraMsgError(e.getMessage()));
        }
        return null;
    }

    protected abstract AdUnit innerShow(Adapter adapter, AdUnit unit);

    @Override
    public void onRewardedVideoCompleted(String adUnitId, String requestId, Bundle bundle) {
        super.onRewardedVideoCompleted(adUnitId, requestId, bundle);
        if (mAdListener != null) {
            mAdListener.onRewardedVideoCompleted(adUnitId);
        }
    }

    @Override
    public void onADClose(String adUnitId, String requestId, Bundle bundle) {
        super.onADClose(adUnitId, requestId, bundle);
        // Reloads after every close, whether or not a reward was earned.
        reLoad(adUnitId, ReloadOpportunity.AD_CLOSE);
    }


    @Override
    public void onLoadError(String adUnitId, String requestId, AdError error) {
        super.onLoadError(adUnitId, requestId, error);
        // A null error, or one not marked retryable, leaves the unit without a reload.
        if (error != null && error.supportRetry()) {
            reLoad(adUnitId, ReloadOpportunity.LOAD_ERROR);
        }
    }

    @Override
    public void onShowError(String adUnitId, AdError error) {
        super.onShowError(adUnitId, error);
        reLoad(adUnitId, ReloadOpportunity.SHOW_ERROR);
    }

}

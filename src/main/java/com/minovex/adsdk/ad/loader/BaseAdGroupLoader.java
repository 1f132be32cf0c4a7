/*
 * Shared base for the per-group loaders that AdGroupLoaderManager creates. It holds the placement,
 * the group the loader was built for and the strategy, and gives subclasses adapter checks keyed
 * by the ad unit's platform. It decides whether a config refresh must reload by comparing the root
 * group's latest group with mLastAdGroup. Callback methods default to no-ops; subclasses supply
 * loadByAdGroupUpdate and the interface's load and reload.
 */
package com.minovex.adsdk.ad.loader;

import android.os.Bundle;
import android.util.Log;

import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.core.AdGroup;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.PlacementAdUnit;
import com.minovex.adsdk.repository.AdapterRepository;

public abstract class BaseAdGroupLoader implements IAdGroupLoader {

    private static final String TAG = "ADSDK_AdGroupLoader";

    protected final PlacementAdUnit mPlacementAdUnit;


    protected final AdGroup mRootAdGroup;

    /**
     * The group last loaded; it starts null and is reference-compared in needSwitchConfig.
     */
    protected AdGroup mLastAdGroup;

    protected final BaseLoadStrategy mLoadStrategy;

    protected BaseAdGroupLoader(PlacementAdUnit placementAdUnit, AdGroup adGroup, BaseLoadStrategy strategy) {
        mPlacementAdUnit = placementAdUnit;
        mRootAdGroup = adGroup;
        mLoadStrategy = strategy;
    }


    public void loadByConfigUpdate() {
        // 判断切换config
        if (!needSwitchConfig()) {
            return;
        }
        Log.d(TAG, "loadByAdGroupUpdate, placement: " + mPlacementAdUnit.getPlacementId() + " , adGroupType : " + mRootAdGroup.getAdGroupType());
        loadByAdGroupUpdate();
    }

    protected boolean canLoad(AdUnit adUnit) {
        return AdapterRepository.get().getLoadAdapter(adUnit.getPlatform()).canLoad(adUnit.getAdUnitId());
    }

    protected boolean isValid(AdUnit adUnit) {
        return AdapterRepository.get().getLoadAdapter(adUnit.getPlatform()).isValid(adUnit.getAdUnitId());
    }

    protected boolean isNotCurrentConfigAdGroup() {
        return mPlacementAdUnit.isNotCurrentConfigAdGroup(mRootAdGroup);
    }


    protected boolean needSwitchConfig() {
        // 离上一次的config配子发生变化
        AdGroup curAdGroup = mRootAdGroup.getLastAdGroup();
        // Reference comparison: a different AdGroup object with equal content still counts as a
        // change, and a null mLastAdGroup against any non-null latest group triggers
        // loadByAdGroupUpdate.
        return mLastAdGroup != curAdGroup;
    }

    public abstract void loadByAdGroupUpdate();

    @Override
    public void onAdShow(String adUnitId) {}

    @Override
    public void onLoadBiddingFail(String adUnitId) {}

    @Override
    public void onLoadBiddingSuccess(String adUnitId, Bundle bundle) {}

    @Override
    public void onLoadSuccess(String adUnitId) {}


}

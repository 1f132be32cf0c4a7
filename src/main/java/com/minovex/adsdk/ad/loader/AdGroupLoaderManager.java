/*
 * Fans a placement's load out to one loader per ad group type and routes ad unit callbacks to the
 * matching loader. load walks the placement's ad group map and skips groups outside the current
 * config. The first time a type is seen, it builds a loader for that group type and starts it;
 * later calls ask the existing loader to reload only if its config changed. Callbacks find the
 * loader by looking up the ad unit in DataRepository and using its group type as the key.
 */
package com.minovex.adsdk.ad.loader;

import android.os.Bundle;

import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.core.AdGroup;
import com.minovex.adsdk.core.AdGroupType;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.PlacementAdUnit;

import java.util.HashMap;
import java.util.Map;

public class AdGroupLoaderManager implements IAdGroupLoader {

    private final PlacementAdUnit mPlacementAdUnit;

    /**
     * One loader per AdGroupType, filled lazily by load; callbacks that arrive before a type's
     * loader exists are dropped.
     */
    private final Map<AdGroupType, BaseAdGroupLoader> mAdGroupLoaderMap = new HashMap<>();

    private final BaseLoadStrategy mLoadStrategy;

    public AdGroupLoaderManager(PlacementAdUnit placementAdUnit, BaseLoadStrategy strategy) {
        this.mPlacementAdUnit = placementAdUnit;
        mLoadStrategy = strategy;
    }

    @Override
    public void load() {
        for (Map.Entry<AdGroupType, AdGroup> entry : mPlacementAdUnit.getAdGroupMap().entrySet()) {
            AdGroupType key = entry.getKey();
            AdGroup value = entry.getValue();
            // Skipped groups keep any loader already created, but it is neither started nor
            // refreshed on this pass.
            if (mPlacementAdUnit.isNotCurrentConfigAdGroup(value)) {
                // 当前配置不使用此adGroup，不加载
                continue;
            }
            BaseAdGroupLoader baseAdGroupLoader = mAdGroupLoaderMap.get(key);
            if (baseAdGroupLoader != null) {
                // Existing loader: it reloads only when needSwitchConfig reports a change, so
                // repeated load calls with the same config leave this group alone.
                baseAdGroupLoader.loadByConfigUpdate();
            } else {
                BaseAdGroupLoader adGroupLoader = getAdGroupLoader(value);
                mAdGroupLoaderMap.put(key, adGroupLoader);
                adGroupLoader.load();
            }
        }
    }

    @Override
    public void onLoadSuccess(String adUnitId) {
        BaseAdGroupLoader adGroupLoader = getAdGroupLoader(adUnitId);
        if (adGroupLoader != null) {
            adGroupLoader.onLoadSuccess(adUnitId);
        }
    }


    @Override
    public void onLoadBiddingFail(String adUnitId) {
        BaseAdGroupLoader adGroupLoader = getAdGroupLoader(adUnitId);
        if (adGroupLoader != null) {
            adGroupLoader.onLoadBiddingFail(adUnitId);
        }
    }

    @Override
    public void onLoadBiddingSuccess(String adUnitId, Bundle bundle) {
        BaseAdGroupLoader adGroupLoader = getAdGroupLoader(adUnitId);
        if (adGroupLoader != null) {
            adGroupLoader.onLoadBiddingSuccess(adUnitId, bundle);
        }
    }

    @Override
    public void onAdShow(String adUnitId) {
        BaseAdGroupLoader adGroupLoader = getAdGroupLoader(adUnitId);
        if (adGroupLoader != null) {
            adGroupLoader.onAdShow(adUnitId);
        }
    }

    @Override
    public void reload(String adUnitId, ReloadOpportunity reloadOpportunity) {
        BaseAdGroupLoader adGroupLoader = getAdGroupLoader(adUnitId);
        if (adGroupLoader != null) {
            adGroupLoader.reload(adUnitId,reloadOpportunity);
        }
    }

    /**
     * Chooses the loader class from the group's type; LEARNINGS groups use S2SGroupLoader, and any
     * unlisted type falls back to waterfall.
     */
    private BaseAdGroupLoader getAdGroupLoader(AdGroup adGroup) {
        switch (adGroup.getAdGroupType()) {
            case MAX:
                return new MaxAdGroupLoader(mPlacementAdUnit, adGroup, mLoadStrategy);
            case MSP:
                return new MspAdGroupLoader(mPlacementAdUnit, adGroup, mLoadStrategy);
            case WATERFALL:
                return new WaterfallAdGroupLoader(mPlacementAdUnit, adGroup, mLoadStrategy);
            case BIDDING:
                return new BiddingAdGroupLoader(mPlacementAdUnit, adGroup, mLoadStrategy);
            case LEARNINGS:
                return new S2SGroupLoader(mPlacementAdUnit, adGroup, mLoadStrategy);
            default:
                // 默认使用waterfall
                return new WaterfallAdGroupLoader(mPlacementAdUnit, adGroup, mLoadStrategy);
        }
    }


    /**
     * Returns null when the ad unit id is unknown to DataRepository or when no loader has been
     * created for its group type yet.
     */
    private BaseAdGroupLoader getAdGroupLoader(String adUnitId) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (adUnit == null) {
            return null;
        }
        return mAdGroupLoaderMap.get(adUnit.getAdGroupType());
    }




}

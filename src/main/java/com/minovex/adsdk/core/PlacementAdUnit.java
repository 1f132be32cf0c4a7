package com.minovex.adsdk.core;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.model.Plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A placement's units, grouped by how they load. Each group type keeps one root AdGroup for the
 * life of the placement; a config update appends the new units to its chain, so the loaders,
 * which hold the root, see the switch through getLastAdGroup().
 */
public class PlacementAdUnit {
    private static final String TAG = "ADSDK_PlacementAdUnit";

    /**
     * Banner refresh interval when the plan sets none.
     */
    private static final int DEFAULT_REFRESH_SECONDS = 30;

    private final String mPlacementId;
    private final AdType mAdType;
    private AdConfigResult.StrategyResult mStrategyResult;
    /**
     * Units of the latest config, unfiltered, so a later keepOnlyAdUnits sees them all.
     */
    private List<AdUnit> mConfigAdUnits;
    private List<AdUnit> mAdUnits;
    private AdType mKeepOnlyAdType;
    private final Map<AdGroupType, AdGroup> mAdGroupMap = new EnumMap<>(AdGroupType.class);
    private final Set<AdGroupType> mCurrentAdGroupTypes = new HashSet<>();

    public PlacementAdUnit(AdConfigResult.StrategyResult strategyResult, List<AdUnit> adUnits) {
        Plan plan = strategyResult.getPlan();
        mPlacementId = plan.getPlacementName();
        mAdType = AdType.fromStr(plan.getPlacementType());
        update(strategyResult, adUnits);
    }

    public void update(AdConfigResult.StrategyResult strategyResult, List<AdUnit> adUnits) {
        mStrategyResult = strategyResult;
        mConfigAdUnits = new ArrayList<>(adUnits);
        applyAdUnits();
    }

    /**
     * From now on, also across config updates, only units of this ad type are used.
     */
    public void keepOnlyAdUnits(AdType adType) {
        mKeepOnlyAdType = adType;
        applyAdUnits();
    }

    private void applyAdUnits() {
        List<AdUnit> adUnits = new ArrayList<>();
        for (AdUnit adUnit : mConfigAdUnits) {
            if (mKeepOnlyAdType == null || adUnit.getAdType() == mKeepOnlyAdType) {
                adUnits.add(adUnit);
            }
        }
        mAdUnits = adUnits;

        Map<AdGroupType, List<AdUnit>> groups = new LinkedHashMap<>();
        for (AdUnit adUnit : adUnits) {
            AdGroupType type = AdGroupType.getAdGroupType(adUnit);
            adUnit.setAdGroupType(type);
            List<AdUnit> list = groups.get(type);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(type, list);
            }
            list.add(adUnit);
        }
        mCurrentAdGroupTypes.clear();
        mCurrentAdGroupTypes.addAll(groups.keySet());
        for (Map.Entry<AdGroupType, List<AdUnit>> entry : groups.entrySet()) {
            AdGroup root = mAdGroupMap.get(entry.getKey());
            if (root == null) {
                mAdGroupMap.put(entry.getKey(), new AdGroup(entry.getKey(), mPlacementId, entry.getValue()));
            } else {
                root.addNextAdGroup(entry.getValue());
            }
        }
    }

    public AdType getAdType() {
        return mAdType;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    /**
     * All units in use, in show order.
     */
    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    /**
     * Highest ecpm first; equal ecpm keeps the config order.
     */
    public void sortAdUnitByPrice() {
        Collections.sort(mAdUnits, (a, b) -> Double.compare(b.getEcpm(), a.getEcpm()));
    }

    /**
     * Root group per type, also of types the latest config no longer uses.
     */
    public Map<AdGroupType, AdGroup> getAdGroupMap() {
        return mAdGroupMap;
    }

    public boolean isNotCurrentConfigAdGroup(AdGroup adGroup) {
        return !mCurrentAdGroupTypes.contains(adGroup.getAdGroupType());
    }

    public boolean containsAdUnit(AdType adType) {
        for (AdUnit adUnit : mAdUnits) {
            if (adUnit.getAdType() == adType) {
                return true;
            }
        }
        return false;
    }

    /**
     * The waterfall units of the latest config, null when it has none.
     */
    public List<AdUnit> getWaterfallAdUnits() {
        AdGroup root = mAdGroupMap.get(AdGroupType.WATERFALL);
        if (root == null || isNotCurrentConfigAdGroup(root)) {
            return null;
        }
        return root.getLastAdGroup().getAdUnits();
    }

    public int getBannerRefreshSeconds() {
        int seconds = mStrategyResult.getPlan().getRefreshSeconds();
        return seconds > 0 ? seconds : DEFAULT_REFRESH_SECONDS;
    }

    /**
     * The plan's interval for ads of this network, 0 when it sets none.
     */
    public int getOverrideRefreshSeconds(String network) {
        return mStrategyResult.getPlan().getOverrideRefreshSeconds(network);
    }
}

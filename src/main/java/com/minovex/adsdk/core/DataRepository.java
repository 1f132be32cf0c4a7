/*
 * Holds the parsed ad configuration as a process-wide singleton: placements, ad units, network
 * configs and per-placement display settings, all keyed by string id. Call init once with the
 * first AdConfigResult; it registers every network with AdapterRepository, initializes the
 * adapters, and then builds one AdUnit per ad unit id and one PlacementAdUnit per placement. Later
 * configs go through updateConfig, which only refreshes placements that init already created and
 * rewrites their ad units in place. Display settings (splash size, banner size, layout id, splash
 * view) are set by callers and read back with defaults. The rest of the getters aggregate across
 * the stored maps, in HashMap iteration order.
 */
package com.minovex.adsdk.core;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.drarania.abcenter.util.CheckUtil;
import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.model.AttachNetwork;
import com.minovex.adsdk.core.config.model.NetworkConfig;
import com.minovex.adsdk.core.config.model.OptionAdUnit;
import com.minovex.adsdk.core.config.model.Plan;
import com.minovex.adsdk.core.config.model.S2SBidderNetwork;
import com.minovex.adsdk.core.config.model.Segment;
import com.minovex.adsdk.repository.AdapterRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataRepository {

    /**
     * Log tag used by both LogUtil and android.util.Log calls below.
     */
    private final static String TAG = "ADSDK_" + DataRepository.class.getSimpleName();

    /**
     * Placement id to its PlacementAdUnit; filled only by parseConfig, so updateConfig never adds
     * a placement.
     */
    private final Map<String, PlacementAdUnit> mPlacementAdUnitMap = new HashMap<>(8);
    private final Map<String, NetworkConfig> mNetworkConfigMap = new HashMap<>();
    /**
     * Handed out by reference from getNetworkMapping; replaced wholesale on each full update.
     */
    private final Map<String, String> mNetworkMapping = new HashMap<>();
    /**
     * Ad unit id to AdUnit, shared across placements; entries are added or overwritten here but
     * never removed.
     */
    private final Map<String, AdUnit> mAdUnitMap = new HashMap<>();
    /**
     * Created lazily on first set; getters fall back to defaults while it is null.
     */
    private Map<String, AdSize> mSplashAdSizeMap;
    private Map<String, BannerSize> mBannerSizeMap;
    private final Map<String, Integer> mLayoutResIdMap = new HashMap<>();
    private boolean isTestMode;
    private boolean isDebug;
    private Map<String, View> mSplashViewMap;
    private String mAllStrategyInfo; //所有策略信息
    /**
     * Raw plan string of the last applied config, compared in updateConfig to decide between a
     * full update and a domain-only refresh.
     */
    private String mAllPlan;
    private String mAllBackupPlacement;
    private String mABTestTag;

    /**
     * Private so that get() is the only way to reach the instance.
     */
    private DataRepository() {}

    public static DataRepository get() {
        return DataRepository.Holder.singleton;
    }

    /**
     * The holder class is loaded on the first get(), and the JVM's class initialization creates
     * the singleton exactly once, without explicit locking.
     */
    private static class Holder {
        private static final DataRepository singleton = new DataRepository();
    }

    /**
     * Declares a checked exception, but parseConfig only throws unchecked ones, such as the
     * duplicate ad unit RuntimeException.
     */
    public void init(AdConfigResult result) throws Exception {
        parseConfig(result);
    }

    public PlacementAdUnit getPlacementAdUnit(String placementId) {
        return mPlacementAdUnitMap.get(placementId);
    }

    /**
     * Returns false for null or empty ids, and for placements that parseConfig skipped because of
     * an unknown type or no usable ad units.
     */
    public boolean hasPlacementConfig(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }
        return mPlacementAdUnitMap.containsKey(placementId);
    }

    public NetworkConfig getNetworkConfig(String requestNetwork) {
        return mNetworkConfigMap.get(requestNetwork);
    }

    /**
     * Returns the live internal map, not a copy, so caller changes alter the stored mapping.
     */
    public Map<String, String> getNetworkMapping() {
        return mNetworkMapping;
    }

    public AdUnit getAdUnit(String adUnitId) {
        return mAdUnitMap.get(adUnitId);
    }

    /**
     * Collects ids of every unit on the given platform, but adds segments only for units that have
     * one. The two lists are therefore not index-aligned: three matching units with one lacking a
     * segment give three ids and two segments.
     */
    public Pair<List<String>, List<Pair<Integer, List<Integer>>>> getAllAdUnitIdsAndSegments(Platform platform){
        List<String> adUnitIds = new ArrayList<>();
        List<Pair<Integer, List<Integer>>> segments=new ArrayList<>();
        for (String k: mAdUnitMap.keySet()){
            AdUnit adUnit =mAdUnitMap.get(k);
            if (adUnit==null){
                continue;
            }
            if (adUnit.getPlatform()==platform){
                adUnitIds.add(k);
                Segment segment=adUnit.getSegment();
                if (segment==null){
                    continue;
                }
                segments.add(segment.toPair());
            }
        }
        return new Pair<>(adUnitIds,segments);
    }

    public void setSplashAdSize(String placementId, AdSize adSize) {
        if (mSplashAdSizeMap == null) {
            mSplashAdSizeMap = new HashMap<>(2);
        }
        mSplashAdSizeMap.put(placementId, adSize);
    }

    /**
     * Uses containsKey rather than a null check, so a placement explicitly set to null returns
     * null instead of the default size.
     */
    public AdSize getSplashAdSize(String placementId) {
        if (null != mSplashAdSizeMap && mSplashAdSizeMap.containsKey(placementId)) {
            return mSplashAdSizeMap.get(placementId);
        }
        return AdSize.getDefaultAdSize();
    }

    public void setBannerSize(String placementId, BannerSize bannerSize) {
        if (mBannerSizeMap == null) {
            mBannerSizeMap = new HashMap<>(2);
        }
        mBannerSizeMap.put(placementId, bannerSize);
    }

    public BannerSize getBannerSize(String placementId) {
        if (null != mBannerSizeMap && mBannerSizeMap.containsKey(placementId)) {
            return mBannerSizeMap.get(placementId);
        }
        return BannerSize.getDefault();
    }

    // Layout resources are keyed by placement id plus platform name
    private String getLayoutResKey(String placementId, Platform platform) {
        return placementId + platform.getName();
    }

    /**
     * Returns 0 when nothing was set; the containsKey check keeps the missing-key null from being
     * unboxed to int.
     */
    public int getLayoutResId(String placementId, Platform platform) {
        String key = getLayoutResKey(placementId, platform);
        if (!mLayoutResIdMap.containsKey(key)) {
            return 0;
        }
        return mLayoutResIdMap.get(key);
    }
    public void setLayoutResId(String placementId, Platform platform, int layoutResId) {
        String key = getLayoutResKey(placementId, platform);
        mLayoutResIdMap.put(key, layoutResId);
    }

    public void setTestMode(boolean testMode) {
        this.isTestMode = testMode;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setSplashView(String placementId, View view) {
        if (mSplashViewMap == null) {
            mSplashViewMap = new HashMap<>(2);
        }
        mSplashViewMap.put(placementId, view);
    }

    /**
     * Returns null when no view was set for the placement.
     */
    public View getSplashView(String placementId) {
        if (null != mSplashViewMap && mSplashViewMap.containsKey(placementId)) {
            return mSplashViewMap.get(placementId);
        }
        return null;
    }

    /**
     * Builds the in-memory config in a fixed order: summary strings, network mapping, network
     * configs, adapter init, then placements.
     */
    private void parseConfig(AdConfigResult configResult) {
        mAllStrategyInfo = configResult.getAllStrategyInfo();
        mAllPlan = configResult.getAllPlan();
        mABTestTag = configResult.getAllTag();
        mAllBackupPlacement = configResult.getAllBackupPlacement();

        // Merged into the existing map here; only the full update clears it first.
        mNetworkMapping.putAll(configResult.getNetworkMapping());

        for (NetworkConfig networkConfig : configResult.getNetworkConfig()) {
            String requestNetwork = networkConfig.getRequestNetwork();
            Platform platform = Platform.fromStr(requestNetwork);
            AdapterRepository.get().addSupportPlatform(platform);
            mNetworkConfigMap.put(requestNetwork, networkConfig);
        }
        // Runs before the placement loop, which drops any unit whose platform has no load adapter.
        AdapterRepository.get().initAdapters();

        for (AdConfigResult.StrategyResult result : configResult.getStrategyResultList()) {
            Plan plan = result.getPlan();
            AdType placementAdType = AdType.fromStr(plan.getPlacementType());
            // Placements with an unrecognized type are skipped entirely and never reach
            // mPlacementAdUnitMap.
            if (!placementAdType.valid()) {
                LogUtil.e(TAG, "unknown ad type: " + plan.getPlacementType());
                continue;
            }
            String placementId = plan.getPlacementName();

            List<AdUnit> adUnits = new ArrayList<>();
            for (OptionAdUnit unit : plan.getOptionAdUnits()) {
                Platform platform = Platform.fromStr(unit.getRequestNetwork());
                if (!platform.valid()) {
                    LogUtil.e(TAG, "unknown platform: " + unit.getRequestNetwork());
                    continue;
                }
                // Units on a valid platform with no load adapter are dropped, so a placement can
                // end up with fewer units than its plan lists.
                if (AdapterRepository.get().getLoadAdapter(platform) == null) {
                    Log.e(TAG, "not support platform :" + platform + " please check config");
                    continue;
                }

                String adUnitId = unit.getAdUnitId();
                AdUnit adUnit = mAdUnitMap.get(adUnitId);
                // First definition wins: an id already seen in an earlier placement is reused as
                // is, and its fields are not overwritten.
                if (adUnit == null) {
                    // 优先获取一个adUnit的type，如果没有，则使用placement的type
                    AdType type = !TextUtils.isEmpty(unit.getAdType()) && AdType.fromStr(unit.getAdType()).valid() ? AdType.fromStr(unit.getAdType()) : placementAdType;
                    List<RequestAttachNetworkInfo> attachNetworkInfos = new ArrayList<>();
                    if (unit.getAttachNetwork() != null) {
                        for (AttachNetwork info : unit.getAttachNetwork()) {
                            attachNetworkInfos.add(RequestAttachNetworkInfo.toRequestAttachNetworkInfo(info));
                        }
                    }

                    List<S2SBidderNetworkInfo> s2sBidderNetworkInfos = new ArrayList<>();
                    if (unit.getBidderNetworks() != null) {
                        for (S2SBidderNetwork bidderNetwork : unit.getBidderNetworks()) {
                            s2sBidderNetworkInfos.add(S2SBidderNetworkInfo.toBidderNetworkInfo(unit.getAdUnitId(), bidderNetwork));
                        }
                    }

                    adUnit = new AdUnit();
                    adUnit.setPlacementId(placementId);
                    adUnit.setPlacementAdType(placementAdType);
                    adUnit.setAdUnitId(adUnitId);
                    adUnit.setEcpm(unit.getPrice());
                    adUnit.setBidFloor(unit.getBidFloor());
                    adUnit.setPlatform(platform);
                    adUnit.setAdType(type);
                    adUnit.setGroupName(unit.getGroupName());
                    adUnit.setPriority(unit.getPriority());
                    adUnit.setIdType(unit.getIdType());
                    adUnit.setRetryType(unit.getRetryType());
                    adUnit.setAttachNetWorkConfigs(attachNetworkInfos);
                    adUnit.setS2SBidderNetworkConfigs(s2sBidderNetworkInfos);
                    adUnit.setSegment(unit.getSegment());
                    adUnit.setPaymentNetwork(unit.getPaymentNetwork());
                    adUnit.setStrategyId(result.getStrategyId());
                    adUnit.setDomainId(result.getDomainId());
                    adUnit.setPlanId(result.getPlanId());
                    mAdUnitMap.put(adUnitId, adUnit);
                } else {
                    // A duplicate id is fatal only while SDK logging is on; otherwise it is logged
                    // and the existing AdUnit is shared by both placements.
                    LogUtil.e(TAG, "found duplicate adUnit:" + adUnitId);
                    if (MinovexAd.isShowLog()) {
                        throw new RuntimeException("duplicate adUnit:" + adUnitId);
                    }
                }
                // Guards against the same id appearing twice in one plan, so each placement lists
                // a unit once.
                if (!adUnits.contains(adUnit)) {
                    adUnits.add(adUnit);
                }
            }

            // A placement whose units were all filtered out is not stored, so hasPlacementConfig
            // reports it as missing.
            if (adUnits.isEmpty()) {
                LogUtil.e(TAG, "adUnits is empty: " + placementId);
                continue;
            }
            PlacementAdUnit placementAdUnit = new PlacementAdUnit(result, adUnits);
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "parseConfig placementId :" + placementId + "  adUnits :" + adUnits.size());
            }
            mPlacementAdUnitMap.put(placementId, placementAdUnit);
        }
    }

    /**
     * Returns true if a full update ran. Without fireEvent, an unchanged plan string means only
     * ids and tags are refreshed, and the result is false. With fireEvent, the full update runs
     * even when the plan string is the same.
     */
    public boolean updateConfig(AdConfigResult configResult, boolean fireEvent) {
        if (fireEvent) {
            return updateConfig(configResult);
        }

        if (TextUtils.equals(mAllPlan, configResult.getAllPlan())) {
            updateDomainInfo(configResult);
            return false;
        }
        return updateConfig(configResult);
    }

    /**
     * Full update that mirrors parseConfig, but only for placements that already exist, and it
     * always returns true.
     */
    private boolean updateConfig(AdConfigResult configResult) {
        mAllStrategyInfo = configResult.getAllStrategyInfo();
        mAllPlan = configResult.getAllPlan();
        mAllBackupPlacement = configResult.getAllBackupPlacement();

        mNetworkMapping.clear();
        mNetworkMapping.putAll(configResult.getNetworkMapping());

        for (NetworkConfig networkConfig : configResult.getNetworkConfig()) {
            String requestNetwork = networkConfig.getRequestNetwork();
            // Only networks not seen before are registered; a known network keeps the
            // NetworkConfig it was first given.
            if (!mNetworkConfigMap.containsKey(requestNetwork)) {
                Platform platform = Platform.fromStr(requestNetwork);
                AdapterRepository.get().addSupportPlatform(platform);
                mNetworkConfigMap.put(requestNetwork, networkConfig);
            }
        }
        AdapterRepository.get().initAdapters();
        mABTestTag = configResult.getAllTag();

        for (AdConfigResult.StrategyResult strategyResult : configResult.getStrategyResultList()) {
            Plan plan = strategyResult.getPlan();
            AdType placementAdType = AdType.fromStr(plan.getPlacementType());
            if (!placementAdType.valid()) {
                LogUtil.e(TAG, "unknown ad type: " + plan.getPlacementType());
                continue;
            }
            String placementId = plan.getPlacementName();
            PlacementAdUnit placementAdUnit = getPlacementAdUnit(placementId);
            // Placements that init did not create are ignored, so new placements in a later config
            // have no effect.
            if (placementAdUnit == null) {
                continue;
            }

            List<AdUnit> adUnits = new ArrayList<>();
            for (OptionAdUnit unit : plan.getOptionAdUnits()) {
                Platform platform = Platform.fromStr(unit.getRequestNetwork());
                if (!platform.valid()) {
                    LogUtil.e(TAG, "unknown platform: " + unit.getRequestNetwork());
                    continue;
                }
                if (AdapterRepository.get().getLoadAdapter(platform) == null) {
                    Log.e(TAG, "not support platform :" + platform + " please check config");
                    continue;
                }

                String adUnitId = unit.getAdUnitId();
                // Unlike parseConfig, there is no duplicate check. An existing AdUnit is mutated
                // in place, so the last plan that lists an id sets its fields, including its
                // placement id, and holders of the old object see the change.
                AdUnit adUnit = mAdUnitMap.computeIfAbsent(adUnitId, (k) -> new AdUnit());

                // 优先获取一个adUnit的type，如果没有，则使用placement的type
                AdType type = !TextUtils.isEmpty(unit.getAdType()) && AdType.fromStr(unit.getAdType()).valid() ? AdType.fromStr(unit.getAdType()) : placementAdType;
                List<RequestAttachNetworkInfo> attachNetworkInfos = new ArrayList<>();
                if (unit.getAttachNetwork() != null) {
                    for (AttachNetwork info : unit.getAttachNetwork()) {
                        attachNetworkInfos.add(RequestAttachNetworkInfo.toRequestAttachNetworkInfo(info));
                    }
                }
                List<S2SBidderNetworkInfo> s2sBidderNetworkInfos = new ArrayList<>();
                if (unit.getBidderNetworks() != null) {
                    for (S2SBidderNetwork bidderNetwork : unit.getBidderNetworks()) {
                        s2sBidderNetworkInfos.add(S2SBidderNetworkInfo.toBidderNetworkInfo(unit.getAdUnitId(), bidderNetwork));
                    }
                }
                adUnit.setPlacementId(placementId);
                adUnit.setPlacementAdType(placementAdType);
                adUnit.setAdUnitId(adUnitId);
                adUnit.setEcpm(unit.getPrice());
                adUnit.setBidFloor(unit.getBidFloor());
                adUnit.setPlatform(platform);
                adUnit.setAdType(type);
                adUnit.setGroupName(unit.getGroupName());
                adUnit.setPriority(unit.getPriority());
                adUnit.setIdType(unit.getIdType());
                adUnit.setRetryType(unit.getRetryType());
                adUnit.setAttachNetWorkConfigs(attachNetworkInfos);
                adUnit.setS2SBidderNetworkConfigs(s2sBidderNetworkInfos);
                adUnit.setSegment(unit.getSegment());
                adUnit.setPaymentNetwork(unit.getPaymentNetwork());
                adUnit.setStrategyId(strategyResult.getStrategyId());
                adUnit.setDomainId(strategyResult.getDomainId());
                adUnit.setPlanId(strategyResult.getPlanId());

                if (!adUnits.contains(adUnit)) {
                    adUnits.add(adUnit);
                }
            }
            // On an empty result, the placement keeps its previous units rather than being
            // cleared.
            if (adUnits.isEmpty()) {
                LogUtil.e(TAG, "update config adUnits is empty: " + placementId);
                continue;
            }
            // Ad units dropped from the plan remain in mAdUnitMap, because only the placement's
            // own list is replaced.
            placementAdUnit.update(strategyResult, adUnits);
        }
        return true;
    }

    /**
     * Used when the plan string is unchanged: it refreshes only the strategy summary, the AB tag,
     * and each known unit's strategy, domain and plan ids. Ids not already in mAdUnitMap are
     * skipped, and mAllPlan is left as is.
     */
    private boolean updateDomainInfo(AdConfigResult configResult) {
        mAllStrategyInfo = configResult.getAllStrategyInfo();
        mABTestTag = configResult.getAllTag();

        for (AdConfigResult.StrategyResult strategyResult : configResult.getStrategyResultList()) {
            Plan plan = strategyResult.getPlan();
            for (OptionAdUnit unit : plan.getOptionAdUnits()) {
                AdUnit adUnit = mAdUnitMap.get(unit.getAdUnitId());

                if (adUnit == null) {
                    continue;
                }
                adUnit.setStrategyId(strategyResult.getStrategyId());
                adUnit.setDomainId(strategyResult.getDomainId());
                adUnit.setPlanId(strategyResult.getPlanId());
            }
        }
        return true;
    }


    /**
     * Returns the map's live key-set view, not a snapshot.
     */
    public Set<String> getAllPlacementIds() {
        return mPlacementAdUnitMap.keySet();
    }


    public String getAllStrategyInfo() {
        return mAllStrategyInfo;
    }


    /**
     * Returns the app id from the first unit that has attach info for the platform, in HashMap
     * order, so with several such units the choice is not defined. Returns an empty string when
     * none match.
     */
    public String getAttachPlatformAppId(Platform platform) {
        for (String adUnitId : mAdUnitMap.keySet()) {
            RequestAttachNetworkInfo attachNetWorkInfo = mAdUnitMap.get(adUnitId).getRequestAttachNetWorkInfo(platform);
            if (attachNetWorkInfo != null) {
                return attachNetWorkInfo.getAppId();
            }
        }
        return "";
    }

    /**
     * Concatenates bidder infos from all units without removing duplicates.
     */
    public List<S2SBidderNetworkInfo> getAllS2SBidderNetworkInfos() {
        List<S2SBidderNetworkInfo> result = new ArrayList<>();
        for (String adUnitId : mAdUnitMap.keySet()) {
            AdUnit adUnit = mAdUnitMap.get(adUnitId);
            if (adUnit != null && adUnit.getS2SBidderNetWorkInfos() != null) {
                result.addAll(adUnit.getS2SBidderNetWorkInfos());
            }
        }
        return result;
    }

    /**
     * Normalizes a null or empty tag to an empty string, so callers never get null.
     */
    public String getABTestTag() {
        if (TextUtils.isEmpty(mABTestTag)) {
            return "";
        } else {
            return mABTestTag;
        }
    }

    public String getAllBackupPlacement(){
        return mAllBackupPlacement;
    }

    /**
     * Scans every placement on each call; the result is a new list in map iteration order.
     */
    public List<PlacementAdUnit> getPlacementAdUnitByType(AdType placementType) {
        List<PlacementAdUnit> adUnits = new ArrayList<>();
        for (PlacementAdUnit placementAdUnit : mPlacementAdUnitMap.values()) {
            if (placementAdUnit.getAdType() == placementType) {
                adUnits.add(placementAdUnit);
            }
        }
        return adUnits;
    }

    /**
     * Concatenates each placement's waterfall units, skipping placements whose list the check
     * reports as null or empty. A unit shared by two placements appears once for each.
     */
    public List<AdUnit> getAllWaterfallAdUnits() {
        List<AdUnit> waterfallAdUnits = new ArrayList<>();
        for (PlacementAdUnit placementAdUnit : mPlacementAdUnitMap.values()) {
            List<AdUnit> adUnits = placementAdUnit.getWaterfallAdUnits();
            if (CheckUtil.isListNullOrEmpty(adUnits)) {
                continue;
            }
            waterfallAdUnits.addAll(adUnits);
        }
        return waterfallAdUnits;
    }
}

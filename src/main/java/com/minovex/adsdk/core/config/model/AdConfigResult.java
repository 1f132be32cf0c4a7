/*
 * Three public generate overloads choose the network list, network mapping and tag for one config
 * source, then share one private generate that copies these, with the local config's version code,
 * into a new result. The placement plans are kept sorted by placement name, so the summary strings
 * and getStrategyResultList follow that order. StrategyResult is a plain mutable holder of one
 * placement's plan and its ids.
 */
package com.minovex.adsdk.core.config.model;

import android.text.TextUtils;

import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.adsdk.core.config.remote.AlgorithmConfigLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The config the SDK runs on: one StrategyResult (plan) per placement, the networks, and the
 * version and tags it came with.
 */
public class AdConfigResult {
    private static final String TAG = "ADSDK_AdConfigResult";

    private long mVersionCode;
    private Map<String, String> mFlowDomainData;
    private String mAllTag;
    /**
     * Final and only copied into, so a null mapping or network list leaves these empty rather than
     * null.
     */
    private final Map<String, String> mNetworkMapping = new HashMap<>();
    private final List<NetworkConfig> mNetworkConfig = new ArrayList<>();
    /**
     * Sorted by placement name, so the summary strings don't depend on map order.
     */
    private final TreeMap<String, StrategyResult> mStrategyResultMap = new TreeMap<>();

    /**
     * Every placement on its default plan.
     */
    public static AdConfigResult generate(AdConfig adConfig, Map<String, StrategyResult> strategyResultMap,
                                          Map<String, String> flowDomainData) {
        // Uses the local config's networks and mapping; only the tag differs from the AB overload,
        // and localTag may replace it with the control tag.
        return generate(adConfig, adConfig.getNetworkConfigList(), adConfig.getNetworkMapping(),
                localTag(""), strategyResultMap, flowDomainData);
    }

    /**
     * Plans picked by the AB buckets.
     */
    public static AdConfigResult generate(AdConfig adConfig, AbResult abResult,
                                          Map<String, StrategyResult> strategyResultMap,
                                          Map<String, String> flowDomainData) {
        return generate(adConfig, adConfig.getNetworkConfigList(), adConfig.getNetworkMapping(),
                localTag(abResult.getAllTag()), strategyResultMap, flowDomainData);
    }

    /**
     * Plans and networks from the algorithm server; the version stays the local config's.
     */
    public static AdConfigResult generate(AdConfig localConfig, AlgorithmAdConfig algorithmAdConfig,
                                          Map<String, StrategyResult> strategyResultMap,
                                          Map<String, String> flowDomainData) {
        // The tag comes straight from the algorithm config and skips localTag, so the
        // control-group tag never replaces it here.
        return generate(localConfig, algorithmAdConfig.getNetworkConfig(), algorithmAdConfig.getNetworkMapping(),
                algorithmAdConfig.getAdAbTestTag(), strategyResultMap, flowDomainData);
    }

    /**
     * A user the algorithm server put in its control group runs the local config under the
     * control group's tag.
     */
    private static String localTag(String abTag) {
        // e.g. for a user in the control group the AB result's own tag is discarded and the
        // control tag is used instead.
        return AlgorithmConfigLoader.isControlAlgorithmTag() ? AlgorithmConfigLoader.getControlAlgorithmTag() : abTag;
    }

    private static AdConfigResult generate(AdConfig adConfig, List<NetworkConfig> networkConfig,
                                           Map<String, String> networkMapping, String allTag,
                                           Map<String, StrategyResult> strategyResultMap,
                                           Map<String, String> flowDomainData) {
        AdConfigResult result = new AdConfigResult();
        result.mVersionCode = adConfig.getVersionCode();
        // Stored as given, not copied, and may be null.
        result.mFlowDomainData = flowDomainData;
        result.mAllTag = allTag;
        if (networkConfig != null) {
            result.mNetworkConfig.addAll(networkConfig);
        }
        if (networkMapping != null) {
            result.mNetworkMapping.putAll(networkMapping);
        }
        // putAll re-sorts the entries by placement name; a null map throws NullPointerException.
        result.mStrategyResultMap.putAll(strategyResultMap);
        return result;
    }

    public long getVersionCode() {
        return mVersionCode;
    }

    public Map<String, String> getFlowDomainData() {
        return mFlowDomainData;
    }

    /**
     * "placement:strategyId/domainId/planId" per placement, comma-joined.
     */
    public String getAllStrategyInfo() {
        // Example: placements "banner" with ids s1/d1/p1 and "inter" with s2/d2/p2 give
        // "banner:s1/d1/p1,inter:s2/d2/p2".
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, StrategyResult> entry : mStrategyResultMap.entrySet()) {
            StrategyResult r = entry.getValue();
            items.add(entry.getKey() + ":" + r.getStrategyId() + "/" + r.getDomainId() + "/" + r.getPlanId());
        }
        return TextUtils.join(",", items);
    }

    /**
     * "placement:planId" per placement, comma-joined; equal for equal plan choices.
     */
    public String getAllPlan() {
        // Example: the same two placements give "banner:p1,inter:p2", always in placement-name
        // order whatever order the input map had.
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, StrategyResult> entry : mStrategyResultMap.entrySet()) {
            items.add(entry.getKey() + ":" + entry.getValue().getPlanId());
        }
        return TextUtils.join(",", items);
    }

    public String getAllTag() {
        return mAllTag;
    }

    /**
     * Placements that run on their default plan, comma-joined.
     */
    public String getAllBackupPlacement() {
        List<String> items = new ArrayList<>();
        for (StrategyResult r : mStrategyResultMap.values()) {
            // Only entries with a non-null backup name are listed, in placement-name order; the
            // listed value is that backup name, not the map key.
            if (r.getBackupPlacement() != null) {
                items.add(r.getBackupPlacement());
            }
        }
        return TextUtils.join(",", items);
    }

    public Map<String, String> getNetworkMapping() {
        return mNetworkMapping;
    }

    public List<NetworkConfig> getNetworkConfig() {
        return mNetworkConfig;
    }

    public List<StrategyResult> getStrategyResultList() {
        // A new list in placement-name order, so changing it leaves this result alone; the
        // StrategyResult objects in it are shared, not copied.
        return new ArrayList<>(mStrategyResultMap.values());
    }

    /**
     * The plan one placement runs, with the AB strategy and domain it came from.
     */
    public static class StrategyResult {
        /**
         * Every field starts null and changes only through its setter.
         */
        private Plan mPlan;
        private String mPlanId;
        private String mStrategyId;
        private String mDomainId;
        private String mBackupPlacement;

        public Plan getPlan() {
            return mPlan;
        }

        public void setPlan(Plan plan) {
            mPlan = plan;
        }

        public String getPlanId() {
            return mPlanId;
        }

        public void setPlanId(String planId) {
            mPlanId = planId;
        }

        public String getStrategyId() {
            return mStrategyId;
        }

        public void setStrategyId(String strategyId) {
            mStrategyId = strategyId;
        }

        public String getDomainId() {
            return mDomainId;
        }

        public void setDomainId(String domainId) {
            mDomainId = domainId;
        }

        public String getBackupPlacement() {
            return mBackupPlacement;
        }

        public void setBackupPlacement(String backupPlacement) {
            mBackupPlacement = backupPlacement;
        }
    }
}

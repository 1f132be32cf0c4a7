/*
 * Turns an ad configuration JSON into an AdConfigResult that maps each placement name to a Plan,
 * using the bucket results that AbCenterHelper computes from the config's A/B test parameters and
 * the user's tag data. Any placement without a usable bucket plan falls back to the plan named for
 * it in placementDefaultConf. Subclasses supply getAdConfigResult and reuse the shared helpers
 * here: reading the bundled asset config, reading and saving the config file under the app's files
 * directory, and reading versionCode so they can choose between the two copies.
 */
package com.minovex.adsdk.core.config.processor;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.CheckAdConfig;
import com.minovex.adsdk.core.config.model.AdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.model.Plan;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsConfigProcessor implements IConfigProcessor {
    /**
     * Public instance tag shared by every subclass's log lines.
     */
    public final String TAG = "ADSDK_ConfigProcessor";
    // local_path + this suffix = full local path
    private final String mConfigPathSuffix = "/learnings_ad_config/v6.0/ad_config.json";
    private final AdInitParameter mInitParameter;
    private final AbCenterHelper mAbCenterHelper;

    //流量域标识
    public static final String AD_FLOW_DOMAIN_TAG = "mo_flow_domain";
    //算法域
    public static final String AD_FLOW_DOMAIN_VALUE_ALGORITHM = "algorithm";
    //原域
    public static final String AD_FLOW_DOMAIN_VALUE_NORMAL = "normal";

    public AbsConfigProcessor(AdInitParameter initParameter, AbCenterHelper abCenterHelper) {
        mInitParameter = initParameter;
        mAbCenterHelper = abCenterHelper;
    }

    public AdInitParameter getInitParameter() {
        return mInitParameter;
    }

    public AbCenterHelper getAbCenterHelper() {
        return mAbCenterHelper;
    }

    /**
     * calculate assets abCenterData
     */
    protected AdConfigResult getAssetsAdConfigResult(AbUserTagData abUserTagData, String origin) {
        // Parses and validates origin, then builds both a defaults-only result and an
        // A/B-calculated result; the defaults-only one is returned only when the calculated result
        // is null. The A/B result is therefore computed twice for the same input.
        LogUtil.i(TAG, "use assets config");
        AdConfig localConfig = AdConfig.getFromJson(origin);
        CheckAdConfig.checkConfig(localConfig);
        AdConfigResult defaultAdConfigResult = getGlobalAdConfigResult(localConfig, abUserTagData);
        AdConfigResult localAdConfigResult = getCalculateAdConfigResult(localConfig, abUserTagData);

        if (localAdConfigResult != null) {
            return localAdConfigResult;
        }
        return defaultAdConfigResult;
    }

    /**
     * 处理原块默认bucket配置
     */
    protected AdConfigResult getGlobalAdConfigResult(AdConfig localConfig, AbUserTagData abUserTagData) {
        // The AbResult is used here only for its flow-domain data; bucket values are ignored, so
        // every placement gets its default plan.
        AbResult result = mAbCenterHelper.calculateAbResult(localConfig.getAbTestParams(), abUserTagData);
        Map<String, AdConfigResult.StrategyResult> placementConfigMap = new HashMap<>();

        // Only placements listed in placementDefaultConf get an entry; if that map is empty, the
        // result has no placements.
        for (String placementName : localConfig.getPlacementDefaultConf().keySet()) {
            placementConfigMap.put(placementName, getDefaultStrategyResult(localConfig, placementName));
        }
        return AdConfigResult.generate(localConfig, placementConfigMap, result.getFlowDomainData());
    }

    /**
     * calculate abResult data
     *
     * @return null if result is wrong
     */
    protected AdConfigResult getCalculateAdConfigResult(AdConfig adConfig, AbUserTagData abUserTagData) {
        // Example: placements A and B, buckets hold only A with value 3, and the plan list has a
        // plan "3": A gets plan 3 with its strategy and domain ids, and B gets its default plan.
        // Null comes back when there are no buckets or when isPlanResultError rejects the
        // assembled map.
        AbResult result = mAbCenterHelper.calculateAbResult(adConfig.getAbTestParams(), abUserTagData);
        Map<String, AbResult.AbResultData> bucketConfigMap = result.getAllDataMap();

        // Returning null makes callers such as getAssetsAdConfigResult fall back to the
        // defaults-only result.
        if (bucketConfigMap == null || bucketConfigMap.isEmpty()) {
            //返回空,使用默认值
            return null;
        }

        Map<String, String> placementConfigMap = adConfig.getPlacementDefaultConf();
        Map<String, AdConfigResult.StrategyResult> adConfigResultMap = new HashMap<>();

        for (String placementName : placementConfigMap.keySet()) {
            AbResult.AbResultData abResultData = bucketConfigMap.get(placementName);
            // Null when the placement has no bucket or the bucket's value names no plan in the
            // plan list; either case falls back to the default plan.
            AdConfigResult.StrategyResult strategyResult = getCalculateStrategyResult(adConfig, abResultData);

            if (strategyResult != null) {
                adConfigResultMap.put(placementName, strategyResult);
            } else {
                adConfigResultMap.put(placementName, getDefaultStrategyResult(adConfig, placementName));
            }
        }

        // A failed check discards the whole result, not just the faulty placement.
        if (CheckAdConfig.isPlanResultError(adConfig, adConfigResultMap)) {
            LogUtil.i(TAG, "abResult is wrong, just return");
            return null;
        }

        return AdConfigResult.generate(adConfig, result, adConfigResultMap, result.getFlowDomainData());
    }

    private AdConfigResult.StrategyResult getCalculateStrategyResult(AdConfig adConfig, AbResult.AbResultData abResultData) {
        if (abResultData == null) {
            //返回空,使用默认值
            return null;
        }

        // The bucket value is turned into a string so it can be matched with equals against
        // Plan.getPlanId, e.g. a value of 3 becomes "3".
        String planId = String.valueOf(abResultData.getValue());
        Plan plan = getPlanById(adConfig, planId);

        if (plan == null) {
            //返回空,使用默认值
            return null;
        }

        AdConfigResult.StrategyResult result = new AdConfigResult.StrategyResult();
        Object strategy = abResultData.getExtraInfo().get("ad_strategy_id");
        Object domain = abResultData.getExtraInfo().get("domain_id");
        // Missing ad_strategy_id or domain_id entries in the extra info are recorded as "void",
        // the same marker used by the default results.
        String strategyId = strategy != null ? String.valueOf(strategy) : "void";
        String domainId = domain != null ? String.valueOf(domain) : "void";

        result.setPlan(plan);
        result.setPlanId(planId);
        result.setStrategyId(strategyId);
        result.setDomainId(domainId);

        return result;
    }

    private AdConfigResult.StrategyResult getDefaultStrategyResult(AdConfig adConfig, String placementName) {
        AdConfigResult.StrategyResult result = new AdConfigResult.StrategyResult();
        // If no plan has this id, defaultPlan is null and is stored as is; setBackupPlacement is
        // set only on these default results.
        String defaultPlanId = String.valueOf(adConfig.getPlacementDefaultConf().get(placementName));
        Plan defaultPlan = getPlanById(adConfig, defaultPlanId);

        result.setPlan(defaultPlan);
        result.setPlanId(defaultPlanId);
        result.setStrategyId("void");
        result.setDomainId("void");
        result.setBackupPlacement(placementName);
        return result;
    }

    private Plan getPlanById(AdConfig adConfig, String planId) {
        // Linear scan in list order; with duplicate ids the first match wins, and null means no
        // plan has that id.
        for (Plan plan : adConfig.getPlanList()) {
            if (plan.getPlanId().equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    @Override
    public boolean isAlgorithmDomain(AbUserTagData abUserTagData) throws Throwable {
        // Base answer for processors that have no flow-domain check.
        return false;
    }

    protected String getAssetsConfig() {
        String fileName = mInitParameter.getDefaultConfigFileName();
        // The debug manager's test config name replaces the name from the init parameters.
        if (AdDebugManager.get().isTestAdConfig()) {
            fileName = AdDebugManager.get().getTestAdConfigName();
        }
        return FileUtils.readAssetFileContent(mInitParameter.getContext(), fileName);
    }

    protected String getLocalConfig() {
        return FileUtils.readLocalFileContent(getLocalFile());
    }

    protected void saveLocalConfig(String json) {
        FileUtils.saveLocalFile(getLocalFile(), json);
    }

    public File getLocalFile() {
        // A new File is built on each call from the files directory plus the fixed suffix.
        return new File(mInitParameter.getContext().getFilesDir() + mConfigPathSuffix);
    }

    protected long getVersionCode(String config) {
        // A missing versionCode key makes optLong return 0, and unparsable or null input is caught
        // and also yields 0, so such a config always compares as version 0.
        try {
            JSONObject object = new JSONObject(config);
            return object.optLong("versionCode");
        } catch (Throwable throwable) {
            return 0;
        }
    }
}

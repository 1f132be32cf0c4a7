/*
 * Builds the ad configuration result from per-placement plans served by an algorithm config, for
 * users whose A/B flow domain is algorithm. isAlgorithmDomain has to run first: it loads the newer
 * of the asset and local configs into mAdConfig and keeps the flow-domain data. getAdConfigResult
 * and updateAdConfigResult then fetch the algorithm JSON, either from a test asset in debug mode
 * or through AlgorithmConfigLoader. Both pass those fields on to AdConfigResult.generate.
 */
package com.minovex.adsdk.core.config.processor;

import android.text.TextUtils;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.v6.AbResult;
import com.drarania.abcenter.util.CheckUtil;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.CheckAdConfig;
import com.minovex.adsdk.core.config.model.AdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.model.AlgorithmAdConfig;
import com.minovex.adsdk.core.config.model.AlgorithmPlacement;
import com.minovex.adsdk.core.config.model.Plan;
import com.minovex.adsdk.core.config.remote.AlgorithmConfigLoader;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.FileUtils;
import com.minovex.adsdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class AlgorithmProcessor extends AbsConfigProcessor {
    /**
     * Set only by isAlgorithmDomain and passed unchanged to AdConfigResult.generate; null if that
     * method has not run.
     */
    private AdConfig mAdConfig;
    /**
     * Flow-domain data kept from the last isAlgorithmDomain call and attached to every result
     * built here.
     */
    private Map<String,String> mFlowDomainData;
    public AlgorithmProcessor(AdInitParameter initParameter, AbCenterHelper abCenterHelper) {
        super(initParameter, abCenterHelper);
    }

    @Override
    public boolean isAlgorithmDomain(AbUserTagData abUserTagData) throws Throwable {
        mAdConfig = getAdConfig();
        CheckAdConfig.checkConfig(mAdConfig);
        // 流量域配置, 当流量为算法域的时候，实时从算法域获取
        AbResult result = getAbCenterHelper().calculateAbResult(mAdConfig.getAbTestParams(), abUserTagData);
        mFlowDomainData = result.getFlowDomainData();
        // Null flow-domain data returns false before the debug force flag is checked, so forcing
        // has no effect in that case.
        if (mFlowDomainData == null) {
            return false;
        }

        if (AdDebugManager.get().isForceAlgorithmFlowDomain()){
            return true;
        }

        // True only when the flow-domain tag equals the algorithm value; a normal or absent tag
        // yields false.
        return Utils.equals(mFlowDomainData.get(AbsConfigProcessor.AD_FLOW_DOMAIN_TAG),AbsConfigProcessor.AD_FLOW_DOMAIN_VALUE_ALGORITHM);
    }

    /**
     * just used for updateConfig
     */
    public AdConfigResult updateAdConfigResult(AbUserTagData abUserTagData, AlgorithmConfigLoader.AlgorithmConfigType configType) throws Throwable {
        String algorithmConfigJson = null;
        // debug模式下，不从远端拉取config
        if (AdDebugManager.get().isTestAlgorithmAdConfig()){
            // 解析assets json
            LogUtil.i(TAG, "updateAdConfigResult use assets testAlgorithmAdConfig");
            algorithmConfigJson = FileUtils.readAssetFileContent(getInitParameter().getContext(), AdDebugManager.get().getTestAlgorithmAdConfigName());
        } else {
            // 从远端获取所有差异位置的config
            LogUtil.i(TAG, "updateAdConfigResult get algorithmAdConfig from remote");
            // Unlike getAdConfigResult, this builds the loader with a second argument of 15000
            // (1000*15L) and requests the caller's config type instead of CONFIG_TYPE_ALL.
            AlgorithmConfigLoader loader = new AlgorithmConfigLoader(getInitParameter(), 1000*15L);
            algorithmConfigJson = loader.requestConfig(abUserTagData, configType);
        }

        // 构建AlgorithmAdConfig
        AlgorithmAdConfig algorithmAdConfig = AlgorithmAdConfig.getFromJson(algorithmConfigJson);
        // Validation comes before building the result, so a failed check stops getAdConfigResult
        // from running.
        CheckAdConfig.checkAdConfig(algorithmAdConfig);

        return getAdConfigResult(mAdConfig, algorithmAdConfig);
    }

    @Override
    public AdConfigResult getAdConfigResult(AbUserTagData abUserTagData) throws Throwable {
        String algorithmConfigJson = null;
        // debug模式下，不从远端拉取config
        if (AdDebugManager.get().isTestAlgorithmAdConfig()){
            // 解析assets json
            LogUtil.i(TAG, "getAdConfigResult use assets testAlgorithmAdConfig");
            algorithmConfigJson = FileUtils.readAssetFileContent(getInitParameter().getContext(), AdDebugManager.get().getTestAlgorithmAdConfigName());
        } else {
            // 从远端获取所有差异位置的config
            LogUtil.i(TAG, "getAdConfigResult get algorithmAdConfig from remote");
            AlgorithmConfigLoader loader = new AlgorithmConfigLoader(getInitParameter());
            algorithmConfigJson = loader.requestConfig(abUserTagData, AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL);
        }

        // 构建AlgorithmAdConfig
        AlgorithmAdConfig algorithmAdConfig = AlgorithmAdConfig.getFromJson(algorithmConfigJson);
        CheckAdConfig.checkAdConfig(algorithmAdConfig);

        return getAdConfigResult(mAdConfig, algorithmAdConfig);
    }

    protected AdConfigResult getAdConfigResult(AdConfig localConfig, AlgorithmAdConfig algorithmConfig) {
        // Keys come from each plan's placement name, so a later algorithm placement with the same
        // name overwrites an earlier one; an empty plan id is stored as "void".
        Map<String, AdConfigResult.StrategyResult> map = new HashMap<>();

        for (AlgorithmPlacement ap : algorithmConfig.getPlacements()) {
            Plan plan = ap.getPlan();
            String key = plan.getPlacementName();
            AdConfigResult.StrategyResult adResult = new AdConfigResult.StrategyResult();
            adResult.setStrategyId("void");
            adResult.setDomainId("void");
            adResult.setPlan(plan);
            String tmpPlanId = ap.getPlanId();
            adResult.setPlanId(TextUtils.isEmpty(tmpPlanId) ? "void" : tmpPlanId);
            map.put(key, adResult);
        }
        // No placements means an exception here, not a null return, so callers see a failure
        // instead of an empty result.
        if (CheckUtil.isMapNullOrEmpty(map)) {
            LogUtil.i(TAG, "algorithm config is wrong, just return");
            throw new IllegalArgumentException("algorithm config is wrong");
        }
        return AdConfigResult.generate(localConfig, algorithmConfig, map, mFlowDomainData);
    }

    /**
     * 检查本地配置版本
     */
    private AdConfig getAdConfig(){
        // Missing assets throw; an empty local file selects assets; otherwise assets win only with
        // a strictly greater versionCode. Example: assets 6 and local 5 picks assets, while 5 and
        // 5 keeps local.
        String assetsConfig = getAssetsConfig();
        if (TextUtils.isEmpty(assetsConfig)) {
            throw new IllegalArgumentException("defaultConfigFile is null or empty");
        }
        String localConfig = getLocalConfig();
        if (TextUtils.isEmpty(localConfig)) {
            return AdConfig.getFromJson(assetsConfig);
        } else {
            if (getVersionCode(assetsConfig) > getVersionCode(localConfig)) {
                //新的assets config
                return AdConfig.getFromJson(assetsConfig);
            } else {
                //use local config
                return AdConfig.getFromJson(localConfig);
            }
        }
    }
}

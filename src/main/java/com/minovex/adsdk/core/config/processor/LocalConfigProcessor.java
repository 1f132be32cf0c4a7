/*
 * Builds the ad configuration result from configs already on the device, without any network
 * request. It picks the bundled asset config or the saved local config by versionCode and computes
 * A/B results from the chosen one. If the local config's calculation returns null, it recalculates
 * from the assets, which at worst gives the per-placement default plans.
 */
package com.minovex.adsdk.core.config.processor;

import android.text.TextUtils;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.model.AdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;

public class LocalConfigProcessor extends AbsConfigProcessor {
    public LocalConfigProcessor(AdInitParameter initParameter, AbCenterHelper abCenterHelper) {
        super(initParameter, abCenterHelper);
    }

    @Override
    public AdConfigResult getAdConfigResult(AbUserTagData abUserTagData) {
        String assetsConfig = getAssetsConfig();
        if (TextUtils.isEmpty(assetsConfig)) {
            // The asset config is required even when a local copy exists, because it is the last
            // fallback.
            throw new IllegalArgumentException("defaultConfigFile is null or empty");
        }
        String localConfig = getLocalConfig();
        if (TextUtils.isEmpty(localConfig)) {
            return getAssetsAdConfigResult(abUserTagData, assetsConfig);
        } else {
            // Strictly greater: equal versions keep the saved local config, e.g. both at 5 uses
            // local.
            if (getVersionCode(assetsConfig) > getVersionCode(localConfig)) {
                //新的assets config
                return getAssetsAdConfigResult(abUserTagData, assetsConfig);
            } else {
                //use local config
                LogUtil.i(TAG, "use local config, calculate local config abResult");
                AdConfig adConfig = AdConfig.getFromJson(localConfig);
                AdConfigResult localAdConfigResult = getCalculateAdConfigResult(adConfig, abUserTagData);
                if (localAdConfigResult != null) {
                    LogUtil.i(TAG, "local config abResult is right, use abResult");
                    return localAdConfigResult;
                } else {
                    LogUtil.i(TAG, "local config abResult is wrong, calculate assets config abResult");
                    // The asset path can still return the defaults-only result, so this branch
                    // does not return null unless the asset config yields none.
                    return getAssetsAdConfigResult(abUserTagData, assetsConfig);
                }
            }
        }
    }
}

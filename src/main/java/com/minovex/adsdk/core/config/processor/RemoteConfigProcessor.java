/*
 * Fetches a newer ad config from the server and stores it as the local config file, but never
 * returns a result itself. The request sends the current version code, and the response is parsed
 * and validated before anything is written. The saved file sits at the path that the base class
 * reads in getLocalConfig, so other processors see it on later calls.
 */
package com.minovex.adsdk.core.config.processor;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.CheckAdConfig;
import com.minovex.adsdk.core.config.model.AdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.remote.AdConfigLoader;
import com.minovex.adsdk.utils.ConfigUtils;

public class RemoteConfigProcessor extends AbsConfigProcessor {
    public RemoteConfigProcessor(AdInitParameter initParameter, AbCenterHelper abCenterHelper) {
        super(initParameter, abCenterHelper);
    }

    @Override
    public AdConfigResult getAdConfigResult(AbUserTagData abUserTagData) throws Throwable {
        long localConfigVersion = ConfigUtils.getAdVersionCode();

        String remoteConfigJson = new AdConfigLoader(getInitParameter()).requestConfig(localConfigVersion, abUserTagData);

        AdConfig remoteConfig = AdConfig.getFromJson(remoteConfigJson);
        CheckAdConfig.checkConfig(remoteConfig);

        // Only a strictly higher remote version is saved; e.g. local 5 with remote 5 writes
        // nothing.
        if (remoteConfig.getVersionCode() > localConfigVersion) {
            LogUtil.i(TAG, "calculate remote config abResult");
            saveLocalConfig(remoteConfigJson);
        }
        // Null in every case; failures from the loader or checkConfig are thrown as exceptions
        // instead.
        return null;
    }

}

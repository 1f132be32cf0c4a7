/*
 * Picks the config for the first result. The bundled asset wins when nothing is stored or its
 * versionCode is strictly higher, and it is then saved as the stored copy; otherwise the stored
 * copy is used. Example: asset 5 with stored 7 uses stored 7; asset 8 with stored 7 saves and uses
 * 8.
 */
package com.minovex.abtest.business.result.provider.v6.config;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;

/**
 * At init: the stored copy unless the default asset is strictly newer; a newer asset replaces
 * the stored copy.
 */
public class LocalConfigProcessorV6 extends BaseConfigProcessorV6 {

    public LocalConfigProcessorV6(AbInitParams abInitParams, AbCenterHelper abCenterHelper) {
        super(abInitParams, abCenterHelper);
    }

    public AbResult calculateAbResult(AbUserTagData tag) throws Exception {
        // The asset is always read first, so a missing asset throws even when a stored copy
        // exists.
        AbTotalConfig assetConfig = getAssetConfig();
        AbTotalConfig storedConfig = getStoredConfig();
        if (storedConfig == null || assetConfig.getVersionCode() > storedConfig.getVersionCode()) {
            AbTestLog.log("use asset config, versionCode " + assetConfig.getVersionCode());
            saveConfig(assetConfig);
            return calculate(assetConfig, tag);
        }
        AbTestLog.log("use stored config, versionCode " + storedConfig.getVersionCode());
        return calculate(storedConfig, tag);
    }
}

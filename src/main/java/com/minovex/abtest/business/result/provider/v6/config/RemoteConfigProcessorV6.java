package com.minovex.abtest.business.result.provider.v6.config;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;

/**
 * A remote config with a strictly higher versionCode than the stored copy is stored and used;
 * any other gives null (no new result).
 */
public class RemoteConfigProcessorV6 extends BaseConfigProcessorV6 {

    public RemoteConfigProcessorV6(AbInitParams abInitParams, AbCenterHelper abCenterHelper) {
        super(abInitParams, abCenterHelper);
    }

    public AbResult calculateAbResult(AbTotalConfig abTotalConfig, AbUserTagData tag) throws Exception {
        long storedVersionCode = getStoredVersionCode();
        if (abTotalConfig.getVersionCode() <= storedVersionCode) {
            AbTestLog.log("remote config " + abTotalConfig.getVersionCode() + " not newer than " + storedVersionCode);
            return null;
        }
        AbTestLog.log("store remote config, versionCode " + abTotalConfig.getVersionCode());
        saveConfig(abTotalConfig);
        return calculate(abTotalConfig, tag);
    }
}

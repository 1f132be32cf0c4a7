/*
 * Computes from the stored config, or from the asset when nothing is stored, and writes nothing.
 * AbTestManager uses it only to read the stored versionCode.
 */
package com.minovex.abtest.business.result.provider.v6.config;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.abtest.model.AbInitParams;

/**
 * The stored copy, else the default asset.
 */
public class StorageConfigProcessorV6 extends BaseConfigProcessorV6 {

    public StorageConfigProcessorV6(AbInitParams abInitParams, AbCenterHelper abCenterHelper) {
        super(abInitParams, abCenterHelper);
    }

    public AbResult calculateAbResult(AbUserTagData tag) throws Exception {
        AbTotalConfig config = getStoredConfig();
        // The asset is read only when no copy is stored.
        return calculate(config != null ? config : getAssetConfig(), tag);
    }
}

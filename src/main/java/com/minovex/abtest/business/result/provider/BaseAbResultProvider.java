/*
 * Base of the result providers. It holds the init params and the shared AbCenterHelper and
 * declares one method per trigger AbTestManager reacts to: init, user-tag or account change,
 * remote config and group id change. Each returns the new AbResult, or null to keep the current
 * one.
 */
package com.minovex.abtest.business.result.provider;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.abtest.model.AbInitParams;

/**
 * Computes the AB result for each trigger; null means no new result.
 */
public abstract class BaseAbResultProvider {
    private final AbInitParams mAbInitParams;
    private final AbCenterHelper mAbCenterHelper;

    public BaseAbResultProvider(AbInitParams abInitParams, AbCenterHelper abCenterHelper) {
        mAbInitParams = abInitParams;
        mAbCenterHelper = abCenterHelper;
    }

    public AbInitParams getAbInitParams() {
        return mAbInitParams;
    }

    public AbCenterHelper getAbCenterHelper() {
        return mAbCenterHelper;
    }

    public abstract AbResult init(AbUserTagData tag);

    public abstract AbResult onUserTagChange(AbUserTagData tag);

    public abstract AbResult onRemoteConfigChange(AbTotalConfig abTotalConfig, AbUserTagData tag);

    public abstract AbResult onGroupIdChange(AbUserTagData tag);
}

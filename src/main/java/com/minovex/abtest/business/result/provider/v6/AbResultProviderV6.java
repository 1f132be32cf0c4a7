/*
 * Picks a v6 config processor for each lifecycle event and returns the AbResult it computes.
 * Startup uses the local processor, a user-tag change or groupId change uses the storage
 * processor, and a remote config callback uses the remote processor together with the delivered
 * AbTotalConfig. Each call builds a fresh processor from the base class's init params and helper,
 * so no processor state carries over between events. Any Throwable from building or computing is
 * swallowed, and the caller then gets null rather than an exception.
 */
package com.minovex.abtest.business.result.provider.v6;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.abtest.business.result.provider.BaseAbResultProvider;
import com.minovex.abtest.business.result.provider.v6.config.LocalConfigProcessorV6;
import com.minovex.abtest.business.result.provider.v6.config.RemoteConfigProcessorV6;
import com.minovex.abtest.business.result.provider.v6.config.StorageConfigProcessorV6;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;

public class AbResultProviderV6 extends BaseAbResultProvider {

    public AbResultProviderV6(AbInitParams abInitParams, AbCenterHelper abCenterHelper) {
        super(abInitParams, abCenterHelper);
    }

    @Override
    public AbResult init(AbUserTagData tag) {
        AbTestLog.log("v6 初始化获取参数集");
        AbResult abResult = null;
        try {
            // Callers must treat null as "no result", since a failure here is caught below and
            // never rethrown.
            abResult = new LocalConfigProcessorV6(getAbInitParams(), getAbCenterHelper()).calculateAbResult(tag);
        } catch (Throwable ignore) {
        }
        return abResult;
    }

    @Override
    public AbResult onUserTagChange(AbUserTagData tag) {
        AbTestLog.log("v6 标签变化时获取参数集");
        AbResult abResult = null;
        try {
            abResult = new StorageConfigProcessorV6(getAbInitParams(), getAbCenterHelper()).calculateAbResult(tag);
        } catch (Throwable ignore) {
        }
        return abResult;
    }

    @Override
    public AbResult onRemoteConfigChange(AbTotalConfig abTotalConfig, AbUserTagData tag) {
        AbTestLog.log("v6 AB测接口结果回调，获取参数集");
        AbResult abResult = null;
        try {
            // Only this path takes the config fetched from the remote interface; the other paths
            // read local or stored config.
            abResult = new RemoteConfigProcessorV6(getAbInitParams(), getAbCenterHelper()).calculateAbResult(abTotalConfig, tag);
        } catch (Throwable ignore) {
        }
        return abResult;
    }

    @Override
    public AbResult onGroupIdChange(AbUserTagData tag) {
        AbTestLog.log("v6 groupId改变，获取参数集");
        AbResult abResult = null;
        try {
            // A groupId change is handled exactly like a user-tag change, by recomputing from
            // stored config.
            abResult = new StorageConfigProcessorV6(getAbInitParams(), getAbCenterHelper()).calculateAbResult(tag);
        } catch (Throwable ignore) {
        }
        return abResult;
    }
}

/*
 * Singleton that produces the ad configuration. init must run first, because the fetch paths pass
 * its stored parameter and AbCenterHelper to the processors. getAdConfig asks AlgorithmManager for
 * a config and records the returned config type. It falls back to a local processor when the
 * algorithm yields no config. Successful results from both of these paths record the version code
 * and flow-domain tag before the listener is called. getRemoteAdConfig runs a remote processor and
 * passes its result straight to the listener.
 */
package com.minovex.adsdk.core.config;

import android.util.Pair;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.bridge.AbUserTagManager;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.algorithm.AlgorithmManager;
import com.minovex.adsdk.common.AdRelyTaskManager;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.processor.IConfigProcessor;
import com.minovex.adsdk.core.config.processor.LocalConfigProcessor;
import com.minovex.adsdk.core.config.processor.RemoteConfigProcessor;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.ConfigUtils;

/*
 @Description 广告配置管理器
 */
public class AdConfigManager {

    private final String TAG = "ADSDK_AdConfigManager";

    /**
     * 配置类型
     */
    public static final int CONFIG_TYPE_NORMAL = 1000;   //普通流程 默认
    public static final int CONFIG_TYPE_ALGORITHM_CONTROL = 1001;    //算法命中对照组
    public static final int CONFIG_TYPE_ALGORITHM_NET_ERROR = 1002;      //网络异常等 外界导致的走算法策略背景
    public static final int CONFIG_TYPE_ALGORITHM_PARSE_ERROR = 1003;//算法解析异常导致的
    public static final int CONFIG_TYPE_ALGORITHM_OTHER_ERROR = 1004;//其他原因导致的
    public static final int CONFIG_TYPE_ALGORITHM_EXPERIMENT = 2000;//实验组

    private AdInitParameter mInitParameter;
    private AbCenterHelper mAbCenterHelper;

    /**
     * Written inside getAdConfig's worker task. It stays 0 until the first algorithm result
     * arrives, since no shown code sets it elsewhere.
     */
    private int mConfigType;

    /**
     * Volatile so threads other than the one calling init see the flag.
     */
    private volatile boolean isInit;


    private static class Holder {
        private static final AdConfigManager singleton = new AdConfigManager();
    }

    private AdConfigManager() {
    }

    public static AdConfigManager get() {
        return Holder.singleton;
    }

    public void init(AdInitParameter initParameter) {
        mInitParameter = initParameter;
        mAbCenterHelper = new AbCenterHelper(initParameter.getContext(), AbCenterHelper.From.AD_SDK).setShowLog(initParameter.isShowLog());
        isInit = true;
    }

    public void getAdConfig(final AdConfigResultListener adConfigResultListener) {
        // The work is handed to AdRelyTaskManager under the app-enter-front task key, so nothing
        // is fetched until that task runs it.
        AdRelyTaskManager.getInstance().dealTask(AppStatus.TASK_KEY_APP_ENTER_FRONT, () -> {
            // User tag data is captured before the thread hop and shared with the local fallback.
            AbUserTagData abUserTagData = AbUserTagManager.get().generaAbUserTagData();
            ThreadUtils.runOnSingleThread(() -> {
                // The pair carries the config type first and a config that may be null second.
                final Pair<Integer, AdConfigResult> pair = AlgorithmManager.get().getAdConfigResult(mInitParameter, mAbCenterHelper, abUserTagData);
                mConfigType = pair.first;
                AdConfigResult adConfigResult = pair.second;
                // A non-null algorithm config wins. Only a null one triggers the local processor,
                // still on the same worker task.
                if (pair.second != null) {
                    notifyGetAdConfigSuccess(adConfigResult, adConfigResultListener);
                    return;
                }
                getLocalAdConfig(abUserTagData, adConfigResultListener);
            });
        });
    }

    private void getLocalAdConfig(final AbUserTagData abUserTagData, final AdConfigResultListener adConfigResultListener) {
        // The caller's listener is wrapped so a local success also goes through
        // notifyGetAdConfigSuccess. Failures pass straight through.
        getAdConfigResult(abUserTagData, new LocalConfigProcessor(mInitParameter, mAbCenterHelper), new AdConfigResultListener() {
            @Override
            public void onSuccess(AdConfigResult adConfigResult) {
                notifyGetAdConfigSuccess(adConfigResult, adConfigResultListener);
            }

            @Override
            public void onFail(Throwable throwable) {
                if (adConfigResultListener != null) {
                    adConfigResultListener.onFail(throwable);
                }
            }
        });
    }

    private void notifyGetAdConfigSuccess(AdConfigResult adConfigResult, AdConfigResultListener adConfigResultListener) {
        // The version code and flow-domain tag are stored before the listener sees the result, so
        // the listener can read them.
        ConfigUtils.setAdVersionCode(adConfigResult.getVersionCode());
        AbUserTagManager.get().setMoFlowDomainTag(adConfigResult.getFlowDomainData());
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "final config flowDomain :" + adConfigResult.getFlowDomainData());
        }
        if (adConfigResultListener != null) {
            adConfigResultListener.onSuccess(adConfigResult);
        }
    }

    public void getRemoteAdConfig(final AdConfigResultListener adConfigResultListener) {
        // In test-config debug mode the call returns without invoking the listener at all.
        if (AdDebugManager.get().isTestAdConfig()) {
            LogUtil.i(TAG, "forceLocal not update adConfig");
            return;
        }
        final AbUserTagData abUserTagData = AbUserTagManager.get().generaAbUserTagData();
        ThreadUtils.runOnSingleThread(() -> {
            // Unlike the getAdConfig paths, the remote result goes straight to the listener, so
            // version code and flow domain are not updated here.
            getAdConfigResult(abUserTagData, new RemoteConfigProcessor(mInitParameter, mAbCenterHelper), adConfigResultListener);
        });
    }

    /**
     * Both the processor and listener.onSuccess run inside the try. A Throwable from either ends
     * in onFail, so a listener that throws in onSuccess also receives onFail.
     */
    private void getAdConfigResult(AbUserTagData abUserTagData, IConfigProcessor configProcessor, AdConfigResultListener adConfigResultListener) {
        try {
            final AdConfigResult adConfigResult = configProcessor.getAdConfigResult(abUserTagData);
            if (adConfigResultListener != null) {
                adConfigResultListener.onSuccess(adConfigResult);
            }
        } catch (Throwable throwable) {
            if (adConfigResultListener != null) {
                adConfigResultListener.onFail(throwable);
            }
        }
    }

    public int getConfigType() {
        return mConfigType;
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * In the shown code, callbacks are invoked from inside the runnable passed to
     * ThreadUtils.runOnSingleThread, not on the caller's thread.
     */
    public interface AdConfigResultListener {
        void onSuccess(AdConfigResult adConfigResult);

        void onFail(Throwable throwable);
    }
}

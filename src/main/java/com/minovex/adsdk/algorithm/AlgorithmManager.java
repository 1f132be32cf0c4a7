/*
 * Connects ad events and the app lifecycle to the algorithm config. At startup, getAdConfigResult
 * decides whether the user's traffic uses algorithm config, fetches that config and keeps the
 * processor that later refreshes use. updateAdConfig refetches on an IO thread and applies the
 * result on the UI thread. Fill, show and click events for rewarded, interstitial and banner units
 * go to AdRecordManager, except on low-RAM devices, and shows can trigger a refresh through
 * AlgorithmControl's count. init adds two more refresh triggers: a return to the foreground after
 * a long enough background stay, and a media source first appearing in AB user tags.
 */
package com.minovex.adsdk.algorithm;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.bridge.AbUserTagManager;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.MinovexMixer;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.ConfigTypeUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.AdLifecycleManager;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.processor.AlgorithmProcessor;
import com.minovex.adsdk.core.config.remote.AlgorithmConfigLoader;
import com.minovex.adsdk.utils.IBMUtils;
import com.minovex.adsdk.utils.PackageUtils;

import java.io.IOException;

import org.json.JSONException;

public class AlgorithmManager {

    private static final String TAG = "ADSDK_AlgorithmManager";

    /**
     * Set on the first init call whatever its argument, so a later init never registers the
     * listeners.
     */
    private volatile boolean hasInit = false;

    /**
     * Created by getAdConfigResult and reused by updateAdConfig.
     */
    private AlgorithmProcessor mAlgorithmProcessor;

    /**
     * Cached low-RAM result; null until first checked.
     */
    private Boolean mIsLowRAMDevice = null;

    /**
     * Once true, the media-source observer stops triggering refreshes.
     */
    private boolean hasMediaSourceChanged = false;

    private AlgorithmManager() {

    }

    private static class Holder {
        private static final AlgorithmManager singleton = new AlgorithmManager();
    }

    public static AlgorithmManager get() {
        return Holder.singleton;
    }

    public void init(boolean hasEnable) {
        if (hasInit) {
            return;
        }
        hasInit = true;

        if (!hasEnable) {
            return;
        }

        ConfigTypeUtils.setConfigType(ConfigTypeUtils.CONFIG_TYPE_ALGORITHM);

        //在后台停留超过配置时长后回到前台时，更新配置
        AppStatus.getInstance().addAppStatusListener(new AdLifecycleManager.SimpleActivityStatusListener() {
            // Starts at listener creation, so a foreground return with no background event before
            // it measures from init.
            long startTime = System.currentTimeMillis();

            @Override
            public void onBackground() {
                super.onBackground();
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onBackToForeground() {
                super.onBackToForeground();
                // Milliseconds spent in the background, which AlgorithmControl compares against
                // its configured seconds.
                long duration = System.currentTimeMillis() - startTime;
                boolean shouldUpdate = AlgorithmControl.get().shouldUpdateOnFg(duration);
                if (shouldUpdate) {
                    AlgorithmManager.get().updateAdConfig(AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL);
                }
            }
        });

        // The observer is registered only when no media source is known at init. The first tag
        // update with a non-empty media source different from the current one refreshes the whole
        // config.
        String mediaSource = IBMUtils.getMediaSource();
        if (TextUtils.isEmpty(mediaSource)) {
            AbUserTagManager.get().observeAbUserTagChange(abUserTagData -> {
                if (hasMediaSourceChanged) {
                    return;
                }
                if (!TextUtils.isEmpty(abUserTagData.getMediaSource()) &&
                        !abUserTagData.getMediaSource().equals(IBMUtils.getMediaSource())) {
                    hasMediaSourceChanged = true;
                    get().updateAdConfig(AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL);
                }
            });
        }
    }

    public void addFilled(String adUnitId) {
        // Low-RAM devices keep no ad history at all; the RAM check is cached after its first call.
        if (isLowRAMDevice()) {
            return;
        }
        AdUnit adUnit = getSupportAdUnit(adUnitId);
        if (adUnit == null) {
            return;
        }
        AdRecordManager.get().addFilled(adUnit);
    }

    /**
     * 设备内存判断
     */
    private boolean isLowRAMDevice() {
        if (mIsLowRAMDevice == null) {
            // 设备 RAM 小于 2048
            mIsLowRAMDevice = PackageUtils.getDeviceRAM(AdLifecycleManager.get().getApplication())
                    < 2048.0;
        }
        return mIsLowRAMDevice;
    }

    /**
     * Records the show first, then counts it toward the request threshold. When AlgorithmControl
     * reports the threshold reached, only the config type that matches this ad type is refreshed.
     */
    public void addShownAndUpdateCfg(String adUnitId) {
        if (isLowRAMDevice()) {
            return;
        }
        AdUnit adUnit = getSupportAdUnit(adUnitId);
        if (adUnit == null) {
            return;
        }
        AdRecordManager.get().addShown(adUnit);

        AdType adType = adUnit.getPlacementAdType();
        if (AlgorithmControl.get().addShowToReqCondition(adType.getName())) {
            AlgorithmConfigLoader.AlgorithmConfigType configType = AlgorithmConfigLoader.AlgorithmConfigType.getRequestAdType(adType);
            updateAdConfig(configType);
        }
    }

    public void updateClickInfo(String adUnitId) {
        if (isLowRAMDevice()) {
            return;
        }
        AdUnit adUnit = getSupportAdUnit(adUnitId);
        if (adUnit == null) {
            return;
        }
        AdRecordManager.get().updateClickInfo(adUnit);
    }


    /**
     * true means the show may proceed. Empty ids, unknown units and ad types other than rewarded
     * and interstitial always pass. For those two the shield counter in AlgorithmControl decides,
     * and each call counts as one show.
     */
    public boolean isPermitShow(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return true;
        }
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // A unit the current config does not know has no shield rule either.
        if (adUnit == null) {
            return true;
        }
        AdType adType = adUnit.getPlacementAdType();
        if (adType != AdType.REWARDED && adType != AdType.INTERSTITIAL) {
            return true;
        }
        return AlgorithmControl.get().calcShowTiming(adType.getName());
    }


    /**
     * 获取支持算法的 AdUnit
     */
    private AdUnit getSupportAdUnit(String adUnitId) {
        // Banner units are accepted here for record keeping, although only rewarded and
        // interstitial go through the show shield.
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (adUnit == null) {
            return null;
        }
        AdType adType = adUnit.getPlacementAdType();
        if (adType == AdType.REWARDED || adType == AdType.INTERSTITIAL || adType == AdType.BANNER) {
            return adUnit;
        }
        return null;
    }

    /**
     * @return 1000: 使用运营配置；2000: 使用算法配置；其余为错误码
     */
    public Pair<Integer, AdConfigResult> getAdConfigResult(AdInitParameter config,
                                                          AbCenterHelper abCenterHelper,
                                                          AbUserTagData abUserTagData) {
        // Each call replaces the previous processor, and updateAdConfig uses whichever was stored
        // last, so this must run before any refresh.
        mAlgorithmProcessor = new AlgorithmProcessor(config, abCenterHelper);

        try {
            if (!mAlgorithmProcessor.isAlgorithmDomain(abUserTagData)) {
                LogUtil.i(TAG, "flowDomain is not algorithm, use operational config to init");
                return new Pair<>(AdConfigManager.CONFIG_TYPE_NORMAL, null);
            }

            LogUtil.i(TAG, "flowDomain is algorithm");
            AdConfigResult adConfigResult = mAlgorithmProcessor.getAdConfigResult(abUserTagData);
            LogUtil.i(TAG, "get algorithm config success, use it to init");
            return new Pair<>(AdConfigManager.CONFIG_TYPE_ALGORITHM_EXPERIMENT, adConfigResult);
        } catch (Throwable e) {
            Log.d(TAG, "getConfigResult:", e);
            LogUtil.i(TAG, "flowDomain is algorithm, but get algorithm config error, use operational config to init");
            return new Pair<>(getAlgorithmErrorCode(e), null);
        }
    }

    /**
     * The user tag data is captured on the calling thread. A fetch failure on the IO thread is
     * dropped without logging, while a failure applying the result on the UI thread is only
     * logged.
     */
    public void updateAdConfig(AlgorithmConfigLoader.AlgorithmConfigType type) {
        AbUserTagData abUserTagData = AbUserTagManager.get().generaAbUserTagData();

        ThreadUtils.runOnIOThread(() -> {
            try {
                AdConfigResult result = mAlgorithmProcessor.updateAdConfigResult(abUserTagData, type);
                ThreadUtils.runOnUiThread(() -> {
                    try {
                        // Applies the new config first, then sets the AB test tag, calls
                        // Stats.statsCoreUpdate and reloads ads.
                        DataRepository.get().updateConfig(result, true);
                        MinovexMixer.get().setABTestTag();
                        Stats.statsCoreUpdate();
                        MinovexMixer.get().loadByUpdateConfig();
                        LogUtil.i(TAG, "update newAdConfig success");
                    } catch (Throwable throwable) {
                        LogUtil.i(TAG, "update newAdConfig failed: " + throwable.getMessage());
                    }
                });
            } catch (Throwable throwable) {

            }
        });

    }

    /**
     * 这里只需要根据异常类型确定错误码即可
     */
    private static int getAlgorithmErrorCode(Throwable throwable) {
        // Checked before the exception type, so when no algorithm config exists the control code
        // wins even for an IOException.
        if (AlgorithmConfigLoader.isNoAlgorithmConfig()) {
            return AdConfigManager.CONFIG_TYPE_ALGORITHM_CONTROL;
        }

        if (throwable instanceof IOException) {
            return AdConfigManager.CONFIG_TYPE_ALGORITHM_NET_ERROR;
        }

        if (throwable instanceof JSONException || throwable instanceof IllegalArgumentException) {
            return AdConfigManager.CONFIG_TYPE_ALGORITHM_PARSE_ERROR;
        }

        return AdConfigManager.CONFIG_TYPE_ALGORITHM_OTHER_ERROR;
    }

}

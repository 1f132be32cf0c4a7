package com.minovex.adsdk.merge;

import com.minovex.adsdk.MinovexMixer;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.model.AdConfigResult;

/**
 * Brings a config saved since init (e.g. a newer remote one) into the running SDK: the config is
 * worked out again, stored, and the placements already loading reload with it.
 */
public class MergeManager {
    private static final String TAG = "ADSDK_MergeManager";

    private static class Holder {
        private static final MergeManager singleton = new MergeManager();
    }

    private MergeManager() {
    }

    public static MergeManager get() {
        return Holder.singleton;
    }

    public void updateAdConfig() {
        AdConfigManager.get().getAdConfig(new AdConfigManager.AdConfigResultListener() {
            @Override
            public void onSuccess(AdConfigResult adConfigResult) {
                ThreadUtils.runOnUiThread(() -> {
                    // False when the plans are unchanged; only the strategy ids and tag were taken.
                    boolean changed = DataRepository.get().updateConfig(adConfigResult, false);
                    MinovexMixer.get().setABTestTag();
                    LogUtil.i(TAG, "updateAdConfig changed: " + changed);
                    if (changed) {
                        Stats.statsCoreUpdate();
                        MinovexMixer.get().loadByUpdateConfig();
                    }
                });
            }

            @Override
            public void onFail(Throwable throwable) {
                LogUtil.i(TAG, "updateAdConfig fail: " + throwable);
            }
        });
    }
}

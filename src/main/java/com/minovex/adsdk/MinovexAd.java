/*
 * Exposes the ad SDK as static calls for the game and forwards each one to the MinovexMixer
 * singleton. init first sets up logging, the event listener and the lifecycle, config, price and
 * record managers from the parameter. It then asks AdConfigManager for a config, and that result
 * starts AlgorithmManager and MinovexMixer. Calls that return nothing are handed to
 * ThreadUtils.runOnUiThread. Calls that return a value (show, showBanner, showNative, isReady,
 * isValid, getValidAdInfo) call the mixer directly on the caller's thread, because a posted call
 * couldn't hand its result back.
 */
package com.minovex.adsdk;

import android.app.Application;
import android.view.ViewGroup;

import com.minovex.adsdk.algorithm.AdRecordManager;
import com.minovex.adsdk.algorithm.AlgorithmManager;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.AdLifecycleManager;
import com.minovex.adsdk.core.config.AdPriceManager;
import com.minovex.adsdk.core.config.CheckAdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;

/**
 * The ad SDK's entry point for the game. Calls without a result are run on the main thread, where
 * the SDK keeps its state.
 */
public class MinovexAd extends BaseMinovexAd {
    private static final String TAG = "ADSDK_MinovexAd";

    /**
     * Works out the ad config (bundled, saved or from the algorithm server) once the app is in the
     * foreground, then starts the SDK on it. The listener hears onSuccess or onError on the main
     * thread.
     */
    public static void init(AdInitParameter parameter, IInitListener listener) {
        // Logging is switched first, so the managers set up below already log as requested.
        setShowLog(parameter.isShowLog());
        // The event listener is set before any manager starts, so the init error stat recorded in
        // onFail can reach it; a null listener is passed on as is.
        Stats.setAdEventListener(parameter.getAdEventListener());
        // The lifecycle and record managers take the Application itself, obtained here from the
        // parameter's context.
        Application application = (Application) parameter.getContext().getApplicationContext();
        AdLifecycleManager.get().init(application);
        AdConfigManager.get().init(parameter);
        AdPriceManager.get().init(parameter);
        AdRecordManager.get().init(application);
        // The lookup answers through callbacks; both branches post to the UI thread before
        // touching the mixer or the host listener, because the callback may arrive on another
        // thread.
        AdConfigManager.get().getAdConfig(new AdConfigManager.AdConfigResultListener() {
            @Override
            public void onSuccess(AdConfigResult adConfigResult) {
                // The algorithm manager is switched on only when the chosen config came from an
                // algorithm experiment; this runs on the callback's thread, before the mixer is
                // started.
                AlgorithmManager.get().init(AdConfigManager.get().getConfigType()
                        == AdConfigManager.CONFIG_TYPE_ALGORITHM_EXPERIMENT);
                ThreadUtils.runOnUiThread(() -> MinovexMixer.get().init(adConfigResult, listener));
            }

            @Override
            public void onFail(Throwable throwable) {
                LogUtil.e(TAG, "init fail", throwable);
                ThreadUtils.runOnUiThread(() -> {
                    // The message may be null; it is passed unchanged to both the stat and the
                    // error.
                    String errorMsg = throwable.getMessage();
                    Stats.statsCoreInitError(CheckAdConfig.SDK_INIT_ERROR_CHECK_CONFIG, errorMsg);
                    // The listener is optional; the failure is still recorded in stats without it.
                    if (listener != null) {
                        listener.onError(AdError.AdsdkInitFail.createExtraMsgError(errorMsg));
                    }
                });
            }
        });
    }

    /**
     * Applies a config saved since init, e.g. a newer one from the config server.
     */
    public static void updateAdConfig() {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().updateAdConfig());
    }

    public static void load(String placementId) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().load(placementId));
    }

    public static AdUnitInfo show(String placementId, String position, String showId) {
        // Unlike the void calls, this is not posted, so it runs on whatever thread the host calls
        // from and returns the shown unit's info directly.
        return MinovexMixer.get().show(placementId, position, showId);
    }

    public static AdUnitInfo showBanner(String placementId, ViewGroup container, String position) {
        return MinovexMixer.get().showBanner(placementId, container, position);
    }

    public static AdUnitInfo showNative(String placementId, ViewGroup container, String position, String showId) {
        return MinovexMixer.get().showNative(placementId, container, position, showId);
    }

    /**
     * This reads state directly, so a load posted just before it from another thread may not have
     * run yet.
     */
    public static boolean isReady(String placementId, String position, String showId) {
        return MinovexMixer.get().isReady(placementId, position, showId);
    }

    public static boolean isValid(String placementId, String position) {
        return MinovexMixer.get().isValid(placementId, position);
    }

    public static AdUnitInfo getValidAdInfo(String placementId, String position) {
        return MinovexMixer.get().getValidAdInfo(placementId, position);
    }

    public static void registerListener(String placementId, IADListener listener) {
        // Registration is posted, so a show called directly right after it from another thread may
        // run before the listener is in place.
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().registerListener(placementId, listener));
    }

    public static void unRegisterListener(String placementId) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().unRegisterListener(placementId));
    }

    public static void setLayoutResId(String placementId, Platform platform, int layoutResId) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().setLayoutResId(placementId, platform, layoutResId));
    }

    public static void setBannerSize(String placementId, BannerSize bannerSize) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().setBannerSize(placementId, bannerSize));
    }

    public static void muteAd(boolean mute) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().muteAd(mute));
    }

    public static void destroy(String placementId) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().destroy(placementId));
    }

    public static void pauseAd(String placementId) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().pauseAd(placementId));
    }

    public static void resumeAd(String placementId) {
        ThreadUtils.runOnUiThread(() -> MinovexMixer.get().resumeAd(placementId));
    }
}

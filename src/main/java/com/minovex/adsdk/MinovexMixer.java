/*
 * A process-wide singleton routes ad requests to one cached ad controller per placement id. init
 * parses the config into DataRepository synchronously, then hands the remaining setup to
 * AdRelyTaskManager under the app-enter-front key: platforms are pre-initialized, the A/B tag is
 * attached to analytics, loads queued before init are replayed, the listener is notified, and
 * remote config and price fetches start. Most placement operations look up the placement's config,
 * log and return an empty or false result when it is missing, and otherwise reach the controller
 * through getAd, which creates it by ad type on first use and keeps it in mAdCachedMap. show also
 * rejects repeat shows of one placement within mShowInterval milliseconds.
 */
package com.minovex.adsdk;

import android.view.ViewGroup;

import com.drarania.abcenter.util.AbCenterAnalyzeUtil;
import com.minovex.adsdk.ad.control.BannerAd;
import com.minovex.adsdk.ad.control.BaseAd;
import com.minovex.adsdk.ad.control.InterstitialAd;
import com.minovex.adsdk.ad.control.NativeAd;
import com.minovex.adsdk.ad.control.RewardedAd;
import com.minovex.adsdk.ad.control.SplashAd;
import com.minovex.adsdk.common.AdMute;
import com.minovex.adsdk.common.AdRelyTaskManager;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.PlacementAdUnit;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.AdPriceManager;
import com.minovex.adsdk.core.config.CheckAdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.remote.RemoteConfigError;
import com.minovex.adsdk.merge.MergeManager;
import com.minovex.adsdk.repository.AdapterRepository;
import com.minovex.adsdk.utils.TimeAnchorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class MinovexMixer {
    private static final String TAG = "ADSDK_Mixer";
    /**
     * Set to true only in dealLoadCache; load reads it to decide between loading now and queueing.
     */
    private volatile boolean isInit;
    /**
     * Throttle window for show in milliseconds; the comparison uses <=, so a second show exactly
     * 1000 ms after the last is still rejected.
     */
    private long mShowInterval = 1000;
    /**
     * Time of the last show accepted per placement; only show reads or writes it.
     */
    private final Map<String, Long> mShowTimeMap = new HashMap<>();
    /**
     * Placements whose load realLoad has started; it stops repeat loads, and loadByUpdateConfig
     * reloads every entry. No shown code removes entries.
     */
    private final Set<String> mHasLoadPlacementSet = new HashSet<>();
    /**
     * One controller per placement id, filled by getAd; no shown code removes entries, so destroy
     * leaves the same instance to be returned later.
     */
    private final Map<String, BaseAd> mAdCachedMap = new HashMap<>(2);

    /**
     * Loads requested before init, created on the first such request and drained first-in
     * first-out by dealLoadCache.
     */
    private List<Runnable> mLoadCachedList;

    // region init

    private static class Holder {
        private static final MinovexMixer singleton = new MinovexMixer();
    }

    private MinovexMixer() {
    }

    public static MinovexMixer get() {
        return Holder.singleton;
    }


    /**
     * If DataRepository init throws, none of the deferred steps are queued; the failure is
     * reported as a config-parse init error on the UI thread.
     */
    public void init(AdConfigResult adConfigResult, IInitListener listener) {
        try {
            DataRepository.get().init(adConfigResult);
            ThreadUtils.runOnUiThread(() -> AdRelyTaskManager.getInstance().dealTask(AppStatus.TASK_KEY_APP_ENTER_FRONT, () -> {
                AdapterRepository.get().preInitPlatforms();
                setABTestTag();
                TimeAnchorUtils.markInitSuccess();
                Stats.statsCoreInit();
                // Runs before listener.onSuccess, so queued loads have started by the time the
                // caller hears of success.
                dealLoadCache();
                if (listener != null) {
                    listener.onSuccess();
                }
                getRemoteConfig();
                getRemotePrice();
                // Marked last; updateAdConfig dispatches its work through dealTask under this same
                // key.
                AdRelyTaskManager.getInstance().markTaskCanDeal("task_key_sdk_init");
            }));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // With a null listener the failure is only printed; the stats event is skipped too
            // because it sits inside this branch.
            if (listener != null) {
                ThreadUtils.runOnUiThread(() -> {
                    String errorMsg = throwable.getMessage();
                    Stats.statsCoreInitError(CheckAdConfig.SDK_INIT_ERROR_PARSE_CONFIG, errorMsg);
                    listener.onError(AdError.AdsdkInitFail.createExtraMsgError(errorMsg));
                });
            }

        }
    }

    public void updateAdConfig() {
        // The merge update is routed through the task manager under the key that init marks after
        // its setup.
        AdRelyTaskManager.getInstance().dealTask("task_key_sdk_init", () -> MergeManager.get().updateAdConfig());
    }


    /**
     * Copies the A/B tag from DataRepository into the analytics event property "adAbTestTag"; init
     * calls it after platform pre-init.
     */
    public void setABTestTag() {
        String adAbTestTag = DataRepository.get().getABTestTag();
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "setEventProperty: adAbTestTag = " + adAbTestTag);
        }
        AbCenterAnalyzeUtil.setEventProperty("adAbTestTag", adAbTestTag);
    }

    /**
     * A successful fetch needs no action here. A failure that only means the config did not change
     * is not reported, while every other failure goes to stats with its code and message.
     */
    private void getRemoteConfig() {
        AdConfigManager.get().getRemoteAdConfig(new AdConfigManager.AdConfigResultListener() {

            @Override
            public void onSuccess(AdConfigResult adConfigResult) {

            }

            @Override
            public void onFail(Throwable throwable) {
                RemoteConfigError error = RemoteConfigError.generate(throwable);
                if (error.isConfigNotUpdate()) {
                    return;
                }
                Stats.statsConfigUpdateError(error.getErrorCode(), error.getErrorMessage());
            }
        });

    }

    public void getRemotePrice() {
        // Unlike the config fetch, every price fetch failure is reported.
        AdPriceManager.get().getRemoteAdPrice(throwable -> {
            RemoteConfigError error = RemoteConfigError.generate(throwable);
            Stats.statsPriceUpdateError(error.getErrorCode(), error.getErrorMessage());
        });
    }

    private void dealLoadCache() {
        // Set before draining so that any load arriving during or after the drain goes straight to
        // realLoad instead of into the queue.
        isInit = true;
        while (mLoadCachedList != null && !mLoadCachedList.isEmpty()) {
            // Queued runnables call realLoad directly; duplicates queued for one placement are
            // dropped there by the placement set check.
            mLoadCachedList.remove(0).run();
        }
    }
    // endregion init

    // region business api

    public void load(String placementId) {

        // Before init, calls are only queued, so a placement loaded early starts loading once init
        // finishes.
        if (isInit) {
            realLoad(placementId);
        } else {
            if (mLoadCachedList == null) {
                mLoadCachedList = new ArrayList<>();
            }
            mLoadCachedList.add(() -> realLoad(placementId));

        }

    }

    public void realLoad(String placementId) {
        // Example: load("a") twice after init; the second call returns here and the controller is
        // not asked to load again.
        if (mHasLoadPlacementSet.contains(placementId)) {
            LogUtil.i(TAG, "placementId  : " + placementId + " has start load, just return");
            return;
        }
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        // A missing config or an unsupported ad type leaves the placement out of the set, so a
        // later load can try again.
        if (adUnit == null) {
            LogUtil.i(TAG, "load error not find config for placementId  : " + placementId);
            return;
        }
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad != null) {
            ad.load();
            mHasLoadPlacementSet.add(placementId);
        }

    }

    /**
     * Reloads every placement already started, skipping the set check that realLoad applies;
     * placements whose config is now missing are skipped.
     */
    public void loadByUpdateConfig() {
        for (String placementId : mHasLoadPlacementSet) {
            PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
            if (adUnit == null) {
                LogUtil.i(TAG, "load error not find config for placementId  : " + placementId);
                continue;
            }
            // The cached controller is returned even if the updated config gives this placement a
            // different ad type.
            BaseAd ad = getAd(adUnit.getAdType(), placementId);
            if (ad != null) {
                ad.load();
            }
        }

    }

    public AdUnitInfo show(String placementId, String position, String showId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "show error not find config for placementId  : " + placementId);
            return new AdUnitInfo();
        }

        // Example: last show at 10000 ms, call at 10800 ms gives diff 800 ≤ 1000 and an empty
        // result; a call at 11001 ms gives diff 1001 and proceeds.
        if (mShowTimeMap.containsKey(placementId)) {
            long now = System.currentTimeMillis();
            long diff = now - mShowTimeMap.get(placementId);
            if (diff <= mShowInterval) {
                LogUtil.i(TAG, "placementId : " + placementId + " show interval setting is  " + mShowInterval +
                        " ms, and now interval :" + diff);
                return new AdUnitInfo();
            }
        }
        // Recorded before the controller is found or shown, so the window starts even when no ad
        // is shown.
        mShowTimeMap.put(placementId, System.currentTimeMillis());

        StatsIdStore.get().updatePositionAndShowId(placementId, position, showId);
        BaseAd ad = getAd(adUnit.getAdType(), placementId);

        // A null controller, from an ad type getAd does not handle, yields an AdUnitInfo generated
        // from null.
        return AdUnitInfo.generate(ad != null ? ad.show() : null);
    }

    /**
     * Only BANNER placements pass; banner shows are not throttled and record position without a
     * show id.
     */
    public AdUnitInfo showBanner(String placementId, ViewGroup viewGroup, String position) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "show error not find config for placementId  : " + placementId);
            return new AdUnitInfo();
        }

        AdType adType = adUnit.getAdType();
        if (adType != AdType.BANNER) {
            return new AdUnitInfo();
        }
        StatsIdStore.get().updatePosition(placementId, position);
        BaseAd ad = getAd(adType, placementId);

        return AdUnitInfo.generate(ad != null ? ad.show(viewGroup) : null);
    }

    public AdUnitInfo showNative(String placementId, ViewGroup viewGroup, String position, String showId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "show error not find config for placementId  : " + placementId);
            }
            return new AdUnitInfo();
        }


        AdType adType = adUnit.getAdType();
        // Native slots may also be filled by banner placements; this path is not throttled either.
        if (adType != AdType.NATIVE && adType != AdType.BANNER) {
            return new AdUnitInfo();
        }
        StatsIdStore.get().updatePositionAndShowId(placementId, position, showId);
        BaseAd ad = getAd(adType, placementId);
        return AdUnitInfo.generate(ad != null ? ad.show(viewGroup) : null);
    }


    /**
     * The cache is keyed by placement id alone, so adType is only used the first time. Ad types
     * outside the switch give null, which is not cached, so later calls run the switch again.
     */
    @SuppressWarnings("incomplete-switch")
    private BaseAd getAd(AdType adType, String placementId) {
        if (mAdCachedMap.containsKey(placementId)) {
            return mAdCachedMap.get(placementId);
        }
        BaseAd ad = null;
        switch (adType) {
            case REWARDED:
                ad = new RewardedAd(placementId);
                break;
            case SPLASH:
                ad = new SplashAd(placementId);
                break;
            case INTERSTITIAL:
                ad = new InterstitialAd(placementId);
                break;
            case BANNER:
                ad = new BannerAd(placementId);
                break;
            case NATIVE:
                ad = new NativeAd(placementId);
                break;


        }
        if (ad != null) {
            mAdCachedMap.put(placementId, ad);
        }
        return ad;
    }

    void registerListener(String placementId, IADListener adListener) {
        // A null listener is treated as a request to detach the current one.
        if (adListener == null) {
            unRegisterListener(placementId);
            return;
        }
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "registerADListener error not find config for placementId  : " + placementId);
            return;
        }
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad != null) {
            ad.setAdListener(adListener);
        }

    }


    void unRegisterListener(String placementId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "registerADListener error not find config for placementId  : " + placementId);
            return;
        }
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad != null) {
            ad.setAdListener(null);
        }

    }

    /**
     * Ready means the controller's isReady returns non-null. Calling it also records position and
     * show id for stats and may create the controller.
     */
    boolean isReady(String placementId, String position, String showId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "isReady error not find config for placementId  : " + placementId);
            return false;
        }
        StatsIdStore.get().updatePositionAndShowId(placementId, position, showId);
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        return ad != null && ad.isReady() != null;

    }

    /**
     * Like isReady but based on isValid, and it records only the position.
     */
    boolean isValid(String placementId, String position) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "isValid error not find config for placementId  : " + placementId);
            return false;
        }
        StatsIdStore.get().updatePosition(placementId, position);
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        return ad != null && ad.isValid() != null;

    }

    /**
     * Stored per placement and platform without checking that the placement has a config.
     */
    void setLayoutResId(String placementId, Platform platform, int layoutId) {
        DataRepository.get().setLayoutResId(placementId, platform, layoutId);
    }

    void setBannerSize(String placementId, BannerSize size) {
        DataRepository.get().setBannerSize(placementId, size);
    }

    /**
     * Wraps the controller's isValid result; the no-argument generate is used when config or
     * controller is missing.
     */
    AdUnitInfo getValidAdInfo(String placementId, String position) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "isValid error not find config for placementId  : " + placementId);
            return AdUnitInfo.generate();
        }
        StatsIdStore.get().updatePosition(placementId, position);
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad == null) {
            return AdUnitInfo.generate();
        }
        return AdUnitInfo.generate(ad.isValid());
    }

    void muteAd(boolean mute) {
        // Applies to all ads, not to one placement.
        AdMute.muteAd(mute);
    }

    /**
     * The placement stays in mHasLoadPlacementSet and its controller in mAdCachedMap, so later
     * calls get the same instance and realLoad returns early.
     */
    void destroy(String placementId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "destroy error not find config for placementId  : " + placementId);
            return;
        }
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad != null) {
            ad.destroy();
        }
    }

    /**
     * Delegates to the cached controller, creating it first if no earlier call has.
     */
    void pauseAd(String placementId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "pause error not find config for placementId  : " + placementId);
            return;
        }
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad != null) {
            ad.pause();
        }
    }

    /**
     * Counterpart of pauseAd with the same lookup and delegation.
     */
    void resumeAd(String placementId) {
        PlacementAdUnit adUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (adUnit == null) {
            LogUtil.i(TAG, "resume error not find config for placementId  : " + placementId);
            return;
        }
        BaseAd ad = getAd(adUnit.getAdType(), placementId);
        if (ad != null) {
            ad.resume();
        }
    }

}

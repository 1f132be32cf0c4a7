/*
 * Places banner or native ads into a caller's container, keeps replacing them on a UI-thread
 * timer, and ties that timer and visible-time reporting to the lifecycle of the activity that owns
 * the container. show stores the container weakly, has the subclass's innerShow render the next
 * valid ad unit, and schedules the refresh runnable. That runnable shows again and reschedules
 * itself with a delay chosen per network. Pause and resume of the container's activity stop or
 * restart the timer, and each pause reports the time since the last show or resume. Destroying
 * that activity clears the container; refreshSeconds, isBannerPause and mBannerShowTimestamp are
 * shared by all these paths.
 */
package com.minovex.adsdk.ad.strategy.banner;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.minovex.adsdk.ad.loader.ReloadOpportunity;
import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.repository.AdapterRepository;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 处理生命期， 自动刷新
 */

public abstract class BannerLoadApi extends BaseLoadStrategy {

    private static final String TAG = "ADSDK_BannerLoadApi";
    /**
     * Held weakly so an activity's views are not kept alive by this strategy; getParent returns
     * null once it is cleared or collected, and most checks treat that as no container.
     */
    private WeakReference<ViewGroup> mWeakRefParent;
    /**
     * Set once a duration has been reported so that period is reported only once; cleared on every
     * render attempt and every resume.
     */
    private boolean isBannerPause;
    /**
     * elapsedRealtime at the last show or resume; it stays zero until one of them runs, which
     * pauseBanner uses to skip reporting.
     */
    private long mBannerShowTimestamp;
    /**
     * Delay of the last scheduled refresh, reused by resumeBanner; it is zero until a show
     * succeeds, so an earlier resume schedules the runnable with zero delay.
     */
    private int refreshSeconds = 0;

    /**
     * Reschedules even when nothing was shown, so the chain keeps trying; getRefreshSeconds(null)
     * then supplies the placement's default delay.
     */
    private final Runnable mAutoRefreshRunnable = () -> {
        AdUnit adUnit = innerShow();
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, adUnit != null
                    ? "auto refresh to show new native banner:" + adUnit.getAdUnitId()
                    : "auto refresh fail, ad no fill");
        }
        refreshSeconds = getRefreshSeconds(adUnit);
        startAutoRefresh(refreshSeconds);

    };

    public BannerLoadApi(String placementId) {
        super(placementId);
    }


    @Override
    public AdUnit show(ViewGroup parent) {
        // The same container already holds a view, so it is only made visible and the running
        // timer replaces the ad later; the timestamp and show id are left unchanged.
        if (parent == getParent() && parent.getChildAt(0) != null) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "there is native banner view, just visible and wait refresh");
            }
            parent.setVisibility(View.VISIBLE);
            return null;
        }
        mBannerShowTimestamp = SystemClock.elapsedRealtime();
        // Only a new container gets a fresh show id and a show-timing stat; repeated calls on the
        // same empty container skip both.
        if (getParent() != parent) {
            mWeakRefParent = new WeakReference<>(parent);

            StatsIdStore.get().updatePositionAndShowId(getPlacementId(), StatsIdStore.get().getPosition(getPlacementId()), UUID.randomUUID().toString());
            Stats.statsAdShowTiming(getPlacementId());
        }
        AdUnit showAdUnit = innerShow();
        // With no ad the timer is not started here; onLoadSuccess calls show again once an ad
        // arrives for the still-empty container.
        if (showAdUnit != null) {
            refreshSeconds = getRefreshSeconds(showAdUnit);
            startAutoRefresh(refreshSeconds);
        }
        return showAdUnit;
    }

    /**
     * 把逻辑进行点简化；
     * 如果本次展示失败，sdk重新刷新bannerview, 那么下一次bannerview 刷新时间， 就是重新从总体设置中获取 一个默认的时间
     */
    private int getRefreshSeconds(AdUnit adUnit) {
        // Picks the network whose override applies: the paying network, or for a mediated unit
        // with a secondary network, that name lowercased and passed through the repository's
        // network mapping. An unmapped name yields null and falls back to the placement default.
        // Example: an override of 30 returns 30, while an override of 0 or less returns
        // getBannerRefreshSeconds.
        String network = null;
        if (adUnit == null) {
            return getPlacementAdUnit().getBannerRefreshSeconds();
        } else {
            network = adUnit.getPaymentNetwork();
            if (adUnit.isMediation() && adUnit.getSecondaryNetwork() != null) {
                network = adUnit.getSecondaryNetwork();
                network = DataRepository.get().getNetworkMapping().get(network.toLowerCase());
            }
        }
        if (TextUtils.isEmpty(network)) {
            return getPlacementAdUnit().getBannerRefreshSeconds();
        }
        int seconds = getPlacementAdUnit().getOverrideRefreshSeconds(network);
        if (seconds <= 0) {
            return getPlacementAdUnit().getBannerRefreshSeconds();
        } else {
            return seconds;
        }
    }


    public void startAutoRefresh(int refreshSeconds) {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "startAutoRefresh " + getPlacementId());
        }
        // A pending run is dropped first, so starting again (resume while running, a new
        // container) keeps one refresh chain.
        ThreadUtils.removeUiThreadCallbacks(mAutoRefreshRunnable);
        // The seconds are widened to long before multiplying, so large values cannot overflow int;
        // 30 seconds becomes a delay of 30000 ms.
        ThreadUtils.runOnUiThreadDelay(mAutoRefreshRunnable, ((long) refreshSeconds) * 1000);
    }

    public void stopAutoRefresh() {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "stopAutoRefresh " + getPlacementId());
        }
        ThreadUtils.removeUiThreadCallbacks(mAutoRefreshRunnable);
    }

    @Override
    public void onLoadSuccess(String adUnitId, String requestId, Bundle adValueData) {
        super.onLoadSuccess(adUnitId, requestId, adValueData);
        //之前没显示，加载出来了，显示出来
        if (getParent() != null && getParent().getChildAt(0) == null) {
            show(getParent());
        }
    }

    private AdUnit innerShow() {
        // With no valid ad unit nothing is rendered and no reload is queued.
        AdUnit bannerAdUnit = getValidShowAdUnit();
        AdUnit shownUnit = null;
        if (bannerAdUnit == null) {
            return null;
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(bannerAdUnit.getPlatform());
        try {
            // Cleared before rendering so the next pause reports the new visible period.
            isBannerPause = false;
            shownUnit = innerShow(getParent(), adapter, bannerAdUnit);
        } catch (Throwable e) {
            e.printStackTrace();
            onShowError(bannerAdUnit.getAdUnitId(), AdError.AdShowFail.createExtraMsgError(e.getMessage()));
        }
        // A reload is queued after every render attempt, whether it succeeded or failed, so the
        // cache is refilled for the next refresh.
        ThreadUtils.runOnUiThread(() -> reLoad(bannerAdUnit.getAdUnitId(), ReloadOpportunity.BANNER_SHOW));
        return shownUnit;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        resetBannerRefreshStatus(activity, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        resetBannerRefreshStatus(activity, true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        // Only the activity that owns the container triggers destroy; events from other activities
        // are ignored.
        if (isBannerActivity(activity)) {
            destroy();
        }
    }

    private void resetBannerRefreshStatus(Activity activity, boolean isResume) {
        if (!isBannerActivity(activity)) {
            return;
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "resetBannerRefreshStatus : " + (isResume ? "startAutoRefresh" : "stopAutoRefresh"));
        }
        if (isResume) {
            resumeBanner();
        } else {
            pauseBanner();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (getParent() != null) {
            pauseBanner();
            // After the views are removed and the reference is cleared, the next show treats any
            // container as new and issues a fresh show id.
            getParent().removeAllViews();
            mWeakRefParent = null;
        }
    }

    @Override
    public void resume() {
        resumeBanner();
    }

    @Override
    public void pause() {
        pauseBanner();
    }

    private void resumeBanner() {
        isBannerPause = false;
        // Restarting the clock makes the next pause report only the time since this resume.
        mBannerShowTimestamp = SystemClock.elapsedRealtime();
        startAutoRefresh(refreshSeconds);
    }

    private void pauseBanner() {
        // Stops the same visible period being reported twice when pause and destroy both run, and
        // reports nothing before the first show or resume has started the clock.
        if (isBannerPause || mBannerShowTimestamp == 0) {
            return;
        }
        isBannerPause = true;
        stopAutoRefresh();
        // Math.abs keeps the reported duration non-negative.
        long validDuration = Math.abs(SystemClock.elapsedRealtime() - mBannerShowTimestamp);
        Stats.statsBannerDuration(getPlacementId(), validDuration);
    }

    private boolean isBannerActivity(Activity activity) {
        // Identity comparison; without a container this compares against null, so it is false for
        // any real activity.
        return activity == getActivityFromView();
    }

    private Activity getActivityFromView() {
        try {
            ViewGroup parent = getParent();
            if (parent == null) {
                return null;
            }
            Activity activity = null;
            if (parent.getContext() instanceof Activity) {
                activity = (Activity) parent.getContext();
            } else if (((ContextWrapper) parent.getContext()).getBaseContext() instanceof Activity) {
                activity = (Activity) ((ContextWrapper) parent.getContext()).getBaseContext();
            }
            return activity;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the given ad unit inside the parent view, depending on its ad type.
     */
    protected abstract AdUnit innerShow(ViewGroup parent, Adapter adapter, AdUnit unit);

    private ViewGroup getParent() {
        if (mWeakRefParent != null && mWeakRefParent.get() != null) {
            return mWeakRefParent.get();
        }
        return null;
    }

    @Override
    public void onLoadError(String adUnitId, String requestId, AdError error) {
        super.onLoadError(adUnitId, requestId, error);
        // Only errors that allow retry trigger a reload; a null error, which the base accepts,
        // does not.
        if (error != null && error.supportRetry()) {
            reLoad(adUnitId, ReloadOpportunity.LOAD_ERROR);
        }
    }

}

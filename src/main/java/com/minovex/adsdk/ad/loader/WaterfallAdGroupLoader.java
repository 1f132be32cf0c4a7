/*
 * Loads a price-sorted ad group one unit at a time, starting with the first unit and moving to the
 * next on each load error. All units in a pass are stamped with one group request id, which load()
 * creates and each show renews. When the list runs out or a config switch is needed, delayReLoad
 * restarts from the first unit after an exponential backoff capped at 64 seconds; a successful
 * load resets the backoff. isGroupStopLoading marks a group that has dropped out of the current
 * config, so that loadByAdGroupUpdate restarts it.
 */
package com.minovex.adsdk.ad.loader;

import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.AdGroup;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.PlacementAdUnit;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.repository.AdapterRepository;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WaterfallAdGroupLoader extends BaseAdGroupLoader {
    private static final String TAG = "ADSDK_WaterfallAdGroupLoader";

    /**
     * Counts delayed restarts since the last success or config switch, and serves as the backoff
     * exponent.
     */
    private int mRetryAttempt = 0;
    /**
     * Shared by every unit in a pass; loadFormFirstAdUnit does not renew it, so delayed restarts
     * reuse it until load() or a show creates a new one.
     */
    private String mRequestId;
    /**
     * Set when reload finds the group outside the current config; every loadFormFirstAdUnit clears
     * it.
     */
    private boolean isGroupStopLoading;

    protected WaterfallAdGroupLoader(PlacementAdUnit placementAdUnit, AdGroup rootAdGroup, BaseLoadStrategy loadStrategy) {
        super(placementAdUnit, rootAdGroup, loadStrategy);
    }

    @Override
    public void load() {
        // A fresh group id before the pass groups all of this pass's requests under one id.
        updateGroupRequestId();
        loadFormFirstAdUnit();
    }

    @Override
    public void loadByAdGroupUpdate() {
        // A group update restarts the pass only if the group had stopped or one of its units is
        // already valid; otherwise nothing is started.
        if (isGroupStopLoading) {
            loadFormFirstAdUnit();
        } else if (getValidAdUnit() != null) {
            loadFormFirstAdUnit();
        }

    }


    private void updateGroupRequestId() {
        mRequestId = UUID.randomUUID().toString();
    }

    /**
     * The last group is read again on each pass so config updates take effect; the group must hold
     * at least one unit, because the first unit is read with get(0).
     */
    public void loadFormFirstAdUnit() {
        // 已经is valid 或加载中, 则跳过load
        mLastAdGroup = mRootAdGroup.getLastAdGroup();
        mLastAdGroup.sortByPrice();
        for (AdUnit adUnit : mLastAdGroup.getAdUnits()) {
            StatsIdStore.get().updateRequestId(adUnit, mRequestId);
        }

        AdUnit adUnit = mLastAdGroup.getAdUnits().get(0);
        isGroupStopLoading = false;
        // Only the first unit is tried; if canLoad rejects it, the pass ends here and does not
        // fall through to the next unit.
        if (canLoad(adUnit)) {
            LogUtil.i(TAG, "loadFormFirstAdUnit: " + adUnit.getAdUnitId());
            innerLoad(adUnit, true);
        } else {
            LogUtil.i(TAG, "stop loadFormFirstAdUnit: " + adUnit.getAdUnitId() + " is loading or fill");
        }
    }

    @Override
    public void reload(String adUnitId, ReloadOpportunity reloadOpportunity) {
        // 新config不包含此组
        if (isNotCurrentConfigAdGroup()) {
            LogUtil.i(TAG, "has switch config, waterfall group is not in new config, stop load");
            isGroupStopLoading = true;
            return;
        }
        // Only load errors walk down the chain; every other reason restarts from the first unit.
        if (reloadOpportunity == ReloadOpportunity.LOAD_ERROR) {
            if (needSwitchConfig()) {
                // Resetting to 0 means delayReLoad raises the count to 1, so the restart runs
                // after 2 s.
                mRetryAttempt = 0;
                delayReLoad();
                return;
            }
            // A null result means the failing unit was last in the list or was not found, so the
            // whole group is retried after the backoff.
            AdUnit adUnit = findNext(adUnitId);
            if (adUnit == null) {
                delayReLoad();
                return;
            }
            if (canLoad(adUnit)) {
                LogUtil.i(TAG, "loadNext: " + adUnit.getAdUnitId());
                // Passing false keeps the first-load flag, so a fill later in the same pass still
                // counts as the pass's first.
                innerLoad(adUnit, false);
            } else {
                LogUtil.i(TAG, "stop loadNext: " + adUnit.getAdUnitId() + " is loading or fill");
            }
        } else {
            loadFormFirstAdUnit();
        }
    }

    private void delayReLoad() {
        mRetryAttempt += 1;
        // Delay is 2^min(6, attempt) seconds: attempt 1 gives 2 s, 3 gives 8 s, and 6 or more give
        // the 64 s cap.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mRetryAttempt)));
        LogUtil.i(TAG, "delayReLoad, time: " + delayMillis);
        // The posted task is not stored, so nothing here can cancel it.
        ThreadUtils.runOnUiThreadDelay(this::loadFormFirstAdUnit, delayMillis);
    }

    @Override
    public void onLoadSuccess(String adUnitId) {
        // A success resets the backoff; if a config switch is pending, a restart is scheduled for
        // 2 s later.
        mRetryAttempt = 0;
        if (needSwitchConfig()) {
            delayReLoad();
        }
    }

    @Override
    public void onAdShow(String adUnitId) {
        // loadFormFirstAdUnit stamps the renewed id onto every unit at the start of the next pass.
        updateGroupRequestId();
    }


    /**
     * The loop stops one short of the end, so the last unit has no successor: in [A, B, C], a
     * failing B gives C and a failing C gives null.
     */
    private AdUnit findNext(String adUnitId) {
        List<AdUnit> sortAdUnitList = mLastAdGroup.getAdUnits();
        for (int i = 0; i < sortAdUnitList.size() - 1; i++) {
            if (sortAdUnitList.get(i).getAdUnitId().equals(adUnitId)) {
                return sortAdUnitList.get(i + 1);
            }
        }
        return null;
    }


    //有一个有效则返回
    private AdUnit getValidAdUnit() {
        // Returns the first unit in group order that isValid accepts, or null if there is none.
        for (AdUnit adBean : mLastAdGroup.getAdUnits()) {
            if (isValid(adBean)) {
                return adBean;
            }
        }
        return null;
    }

    private void innerLoad(AdUnit adUnit, boolean resetLoadedStatus) {
        if (resetLoadedStatus) {
            mLoadStrategy.resetOnLoadedStatus();
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "innerLoad  adUnitId " + adUnit.getAdUnitId() + "  :  " + adUnit.getPlatform());
        }

        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        AdapterRepository.get().doInitAdapter(adapter);
        // Same steps as the S2S loader: the adapter is initialized, background state is reported
        // as AppInBackground, and thrown exceptions become AdLoadFail errors.
        if (AppStatus.getInstance().isAppInBackground()) {
            mLoadStrategy.onLoadError(adUnit.getAdUnitId(), StatsIdStore.get().getRequestId(adUnit.getAdUnitId()), AdError.AppInBackground);
            return;
        }
        StatsIdStore.get().cacheLoadStartTime(adUnit);
        try {
            long startTime = System.currentTimeMillis();
            mLoadStrategy.doAdapterLoad(adapter, adUnit);
            long duration = System.currentTimeMillis() - startTime;
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "innerLoad  real load diff duration :  "
                        + duration);
            }
        } catch (Throwable throwable) {
            mLoadStrategy.onLoadError(adUnit.getAdUnitId(), StatsIdStore.get().getRequestId(adUnit.getAdUnitId()), AdError.AdLoadFail.createExtraMsgError(throwable.getMessage()));
        }

    }


}

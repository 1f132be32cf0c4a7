/*
 * Loads every loadable unit of the placement's last ad group at once, then retries failed units
 * one by one. load() gathers the units that canLoad accepts and passes them to the list form of
 * innerLoad, which resets the strategy's first-load flag once, gives each unit a request id if it
 * has none, and starts it. reload() handles a single unit: after a load error it posts a 60-second
 * retry on the UI thread and keeps it in mLoadDealyTaskMap so a later load or reload can cancel
 * it; other reasons load the unit at once. The per-unit innerLoad initializes the platform adapter
 * and reports a background state or a thrown exception through the strategy's onLoadError.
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
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.PlacementAdUnit;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.repository.AdapterRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class S2SGroupLoader extends BaseAdGroupLoader {
    private static final String TAG = "ADSDK_S2SGroupLoader";

    /**
     * Pending delayed retries, keyed by ad unit id; an entry is removed when its task runs or when
     * load() or reload() cancels it.
     */
    private final Map<String, Runnable> mLoadDealyTaskMap = new HashMap<String, Runnable>();

    protected S2SGroupLoader(PlacementAdUnit placementAdUnit, AdGroup rootAdGroup, BaseLoadStrategy loadStrategy) {
        super(placementAdUnit, rootAdGroup, loadStrategy);
    }

    /**
     * 全并发并加载
     */
    @Override
    public void load() {
        // Cancelling a unit's pending retry before queuing it keeps the delayed task from starting
        // a second load of the same unit.
        List<AdUnit> adUnitList = new ArrayList<>();
        mLastAdGroup = mRootAdGroup.getLastAdGroup();
        for (AdUnit adUnit : mLastAdGroup.getAdUnits()) {
            if (canLoad(adUnit)) {
                cancelLoadDealyTask(adUnit);
                adUnitList.add(adUnit);
            }
        }
        // Nothing to start, so the strategy's first-load flag is left as it is.
        if (adUnitList.isEmpty()) {
            LogUtil.i(TAG, "load :" + mPlacementAdUnit.getPlacementId() + " , is loading or fill just wait");
            return;
        }
        LogUtil.i(TAG, "load :" + mPlacementAdUnit.getPlacementId() + " , adUnitList : " + adUnitList.size());
        innerLoad(adUnitList);
    }

    @Override
    public void loadByAdGroupUpdate() {
        // A group update is handled like a fresh load, so only units that canLoad accepts are
        // started.
        load();
    }


    /**
     * Clears both the map entry and the queued UI-thread callback; it does nothing when no retry
     * is pending.
     */
    private void cancelLoadDealyTask(AdUnit adUnit) {
        Runnable runnable = mLoadDealyTaskMap.remove(adUnit.getAdUnitId());
        if (runnable != null) {
            ThreadUtils.removeUiThreadCallbacks(runnable);
        }
    }

    @Override
    public void reload(String adUnitId, ReloadOpportunity reloadOpportunity) {
        // The loader stops once its group is no longer part of the current configuration.
        if (isNotCurrentConfigAdGroup()) {
            LogUtil.i(TAG, "has switch config, max group is not in new config, stop load");
            return;
        }
        // 如果新的组中无此adUnitid，则不需要重新load
        final AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (!mLastAdGroup.getAdUnits().contains(adUnit)) {
            LogUtil.i(TAG, "reload stop, adUnitId：" + adUnit.getAdUnitId() + " is not new id");
            return;
        }
        // A pending delayed retry is dropped, so the unit is loaded once whichever path runs now.
        cancelLoadDealyTask(adUnit);

        //统一重新load
        if (ReloadOpportunity.LOAD_ERROR == reloadOpportunity) {
            // The delay is fixed, so every load error waits the same 60,000 ms, with no backoff.
            long currentRetryDelay = TimeUnit.SECONDS.toMillis(60);
            //延时重新拉取广告
            Runnable runnable = () -> {
                // The task removes its own entry first, so the map only holds retries that are
                // still waiting; passing true lets this unit's fill fire onADLoaded again.
                mLoadDealyTaskMap.remove(adUnitId);
                innerLoad(adUnit, true);
            };
            mLoadDealyTaskMap.put(adUnitId, runnable);
            ThreadUtils.runOnUiThreadDelay(runnable, currentRetryDelay);
        } else {
            innerLoad(adUnit, true);
        }
    }

    /**
     * On success nothing happens here; the strategy records the fill and notifies the listener
     * itself.
     */
    @Override
    public void onLoadSuccess(String adUnitId) {
    }

    @Override
    public void onAdShow(String adUnitId) {
        // After a show the unit gets a new request id, so its next load is reported under a fresh
        // id.
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        StatsIdStore.get().updateRequestId(adUnit);
    }


    /*-------------------------------------private method--------------------------- */
    private void innerLoad(List<AdUnit> adUnitList) {
        // The flag is reset once for the batch, and each unit passes false, so only the first unit
        // of the batch to fill triggers onADLoaded.
        mLoadStrategy.resetOnLoadedStatus();
        for (AdUnit adUnit : adUnitList) {
            // An existing id is kept, so repeated loads before a show reuse it; a new id is made
            // only when none is stored.
            if (!StatsIdStore.get().hasRequestId(adUnit)) {
                StatsIdStore.get().updateRequestId(adUnit);
            }
            innerLoad(adUnit, false);
        }
    }

    private void innerLoad(AdUnit adUnit, boolean resetLoadedStatus) {
        if (resetLoadedStatus) {
            mLoadStrategy.resetOnLoadedStatus();
        }
        LogUtil.i(TAG, "innerLoad  adUnitId " + adUnit.getAdUnitId() + "  :  " + adUnit.getPlatform());
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        AdapterRepository.get().doInitAdapter(adapter);
        // While the app is in the background no request is made, and the unit is reported as
        // failed with AppInBackground.
        if (AppStatus.getInstance().isAppInBackground()) {
            mLoadStrategy.onLoadError(adUnit.getAdUnitId(), StatsIdStore.get().getRequestId(adUnit.getAdUnitId()), AdError.AppInBackground);
            return;
        }
        // The cached start time is what getLoadDuration later uses for the fill and error stats.
        StatsIdStore.get().cacheLoadStartTime(adUnit);
        try {
            long startTime = System.currentTimeMillis();
            // The measured duration covers only the synchronous adapter call, not the time until
            // the ad fills.
            mLoadStrategy.doAdapterLoad(adapter, adUnit);
            long duration = System.currentTimeMillis() - startTime;
            LogUtil.i(TAG, "innerLoad  real load diff duration :  "
                    + duration);
        } catch (Throwable throwable) {
            // Any Throwable from the adapter becomes a load error carrying its message, so
            // failures take the same path as adapter-reported errors.
            mLoadStrategy.onLoadError(adUnit.getAdUnitId(), StatsIdStore.get().getRequestId(adUnit.getAdUnitId()), AdError.AdLoadFail.createExtraMsgError(throwable.getMessage()));
        }

    }


}

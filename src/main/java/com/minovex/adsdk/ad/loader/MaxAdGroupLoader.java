/*
 * Loads every loadable unit of the root group's last group independently, and each unit retries on
 * its own after a load error. Per-unit state lives in two maps keyed by ad unit id: the retry
 * count that drives an exponential backoff, and the delayed retry task still waiting. A fresh
 * load() cancels waiting retries and resets the counts of the units it starts. Reloads happen only
 * while the group is in the current config and the unit is still in the last group.
 */
package com.minovex.adsdk.ad.loader;

import android.util.Log;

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

public class MaxAdGroupLoader extends BaseAdGroupLoader {


    private final static String TAG = "ADSDK_MaxAdGroupLoader";

    /**
     * Failed load count per unit; a missing entry counts as 0.
     */
    private final Map<String, Integer> mRetryAttemptMap = new HashMap<>();
    /**
     * Retry tasks still waiting on the UI thread, kept so they can be removed before a fresh load.
     */
    private final Map<String, Runnable> mLoadDealyTaskMap = new HashMap<>();

    protected MaxAdGroupLoader( PlacementAdUnit placementAdUnit, AdGroup rootAdGroup, BaseLoadStrategy loadStrategy) {
        super(placementAdUnit,rootAdGroup,loadStrategy);
    }

    @Override
    public void load() {
        List<AdUnit> loadAdUnitList = new ArrayList<>();
        mLastAdGroup = mRootAdGroup.getLastAdGroup();
        for (AdUnit adUnit : mLastAdGroup.getAdUnits()) {
            if (canLoad(adUnit)){
                // Drops any waiting retry so the unit is not loaded twice, and restarts its
                // backoff from zero.
                cancelLoadDealyTask(adUnit);
                loadAdUnitList.add(adUnit);
            }
        }
        if (loadAdUnitList.isEmpty()) {
            if (LogUtil.isShowLog()){
                Log.d(  TAG,
                        "load :"+mPlacementAdUnit.getPlacementId()+" , is loading or fill just wait");
            }
            return;
        }
        if (LogUtil.isShowLog()){
            Log.d(  TAG,
                    "load :"+mPlacementAdUnit.getPlacementId()+" , adUnitList : "+loadAdUnitList.size());
        }
        innerLoad(loadAdUnitList);
    }

    @Override
    public void loadByAdGroupUpdate() {
        // Any group update simply runs a full load.
        load();
    }

    private void cancelLoadDealyTask(AdUnit adUnit){
        mRetryAttemptMap.put(adUnit.getAdUnitId(), 0);
        Runnable delayTask = mLoadDealyTaskMap.remove(adUnit.getAdUnitId());
        if (delayTask != null){
            ThreadUtils.removeUiThreadCallbacks(delayTask);
        }
    }

    @Override
    public void onLoadSuccess( String adUnitId) {
        // A successful load restarts that unit's backoff at the first step.
        mRetryAttemptMap.put(adUnitId, 0);
    }

    @Override
    public void reload(String adUnitId, ReloadOpportunity reloadOpportunity) {
        if (isNotCurrentConfigAdGroup()) {
            LogUtil.i(TAG,"has switch config, max group is not in new config, stop load");
            return;
        }
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // Units dropped from the last group by a config update are not reloaded.
        if (!mLastAdGroup.getAdUnits().contains(adUnit)){
            Log.d(  TAG,
                    "reload stop, adUnitId："+adUnit.getAdUnitId()+" is not new id");
            return;
        }
        if (reloadOpportunity == ReloadOpportunity.LOAD_ERROR){
            Integer savedAttempt = mRetryAttemptMap.get(adUnitId);
            int retryAttempt = savedAttempt == null ? 0 : savedAttempt;
            retryAttempt++;
            mRetryAttemptMap.put(adUnitId, retryAttempt);
            // Same curve as the bidding loader, but per unit: 2^min(6, n) seconds. The third
            // failure waits 8 s, and the seventh still waits 64 s.
            long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
            Runnable delayTask = ()->{
                // Removes its own entry first, so a later cancel does not target a task that has
                // already run.
                mLoadDealyTaskMap.remove(adUnitId);
                innerLoad(adUnit , true);
            };
            mLoadDealyTaskMap.put(adUnitId , delayTask);
            ThreadUtils.runOnUiThreadDelay(delayTask , retryDelay);
        }else{
            // Any other reason reloads at once and leaves the retry count unchanged.
            innerLoad(adUnit , true);
        }
    }


    @Override
    public void onAdShow(String adUnitId) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // A shown ad gets its unit a new request id for the next load.
        StatsIdStore.get().updateRequestId(adUnit);
    }

    private void innerLoad( List<AdUnit> adUnitList) {
        mLoadStrategy.resetOnLoadedStatus();
        for (AdUnit adUnit : adUnitList) {
            // An existing request id is kept; only units without one get a new id.
            if (!StatsIdStore.get().hasRequestId(adUnit)) {
                StatsIdStore.get().updateRequestId(adUnit);
            }
            innerLoad(adUnit , false);
        }
    }

    private void innerLoad( AdUnit adUnit , boolean resetStatus) {
        if (resetStatus){
            // batch loads reset the status once in innerLoad(List)
            mLoadStrategy.resetOnLoadedStatus();
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "innerLoad " + " adUnitId " + adUnit.getAdUnitId() + "  :  "
                    + adUnit.getPlatform());
        }

        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        AdapterRepository.get().doInitAdapter(adapter);

        // In the background nothing is requested, and the strategy receives an AppInBackground
        // load error.
        if (AppStatus.getInstance().isAppInBackground()) {
            mLoadStrategy.onLoadError(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AppInBackground);
        } else {
            StatsIdStore.get().cacheLoadStartTime(adUnit);
            try {
                long startTime = System.currentTimeMillis();
                mLoadStrategy.doAdapterLoad(adapter, adUnit);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "innerLoad  real load diff duration :  " + (
                                    System.currentTimeMillis() - startTime));
                }
            } catch (Throwable e) {
                // An adapter that throws is reported as a load error carrying the exception
                // message.
                mLoadStrategy.onLoadError(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AdLoadFail.createExtraMsgError(e.getMessage()));
            }
        }
    }

}

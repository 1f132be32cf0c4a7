/*
 * Loads each loadable unit of the root group's last group on its own. After a load error it
 * retries that unit after a fixed 60 second wait rather than a growing backoff. Waiting retries
 * are kept per ad unit id, so a fresh load() can cancel them before loading the unit again.
 * Reloads are skipped when the group has left the current config or the unit is no longer in the
 * last group, and a shown ad renews the unit's request id.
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

public class MspAdGroupLoader extends  BaseAdGroupLoader{

    private final static String TAG = "ADSDK_MspAdGroupLoader";

    /**
     * Retry tasks still waiting on the UI thread, keyed by ad unit id.
     */
    private final Map<String, Runnable> mLoadDealyTaskMap = new HashMap<>();
    /**
     * Fixed retry delay of 60000 ms, which is 60 s, used for every failure count.
     */
    private static final long INTERVAL = 60000;

    protected MspAdGroupLoader(PlacementAdUnit placementAdUnit, AdGroup rootAdGroup, BaseLoadStrategy loadStrategy) {
        super(placementAdUnit,rootAdGroup,loadStrategy);
    }

    public void load() {
        List<AdUnit> loadAdUnitList = new ArrayList<>();
        mLastAdGroup = mRootAdGroup.getLastAdGroup();
        for (AdUnit adUnit : mLastAdGroup.getAdUnits()) {
            if (canLoad(adUnit)){
                // Cancels a waiting retry so the unit is not loaded twice; this loader keeps no
                // retry count.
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
        Runnable delayTask = mLoadDealyTaskMap.remove(adUnit.getAdUnitId());
        if (delayTask != null){
            ThreadUtils.removeUiThreadCallbacks(delayTask);
        }
    }

    public void reload(String adUnitId, ReloadOpportunity reloadOpportunity) {
        if (isNotCurrentConfigAdGroup()) {
            LogUtil.i(TAG,"has switch config, msp group is not in new config, stop load");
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
            Runnable delayTask = ()->{
                // Clears its own entry before loading, so the map holds only tasks that are still
                // waiting.
                mLoadDealyTaskMap.remove(adUnitId);
                innerLoad(adUnit , true);
            };
            mLoadDealyTaskMap.put(adUnitId , delayTask);
            ThreadUtils.runOnUiThreadDelay(delayTask , INTERVAL);
        }else{
            // Any other reason reloads the unit immediately.
            innerLoad(adUnit , true);
        }
    }

    private void innerLoad( List<AdUnit> adUnitList) {
        // Reset once for the whole batch, before any unit is requested.
        mLoadStrategy.resetOnLoadedStatus();
        for (AdUnit adUnit : adUnitList) {
            // Request ids already assigned are kept; only units without one get a new id.
            if (!StatsIdStore.get().hasRequestId(adUnit)) {
                StatsIdStore.get().updateRequestId(adUnit);
            }
            innerLoad(adUnit , false);
        }
    }

    @Override
    public void onAdShow(String adUnitId) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // A new request id, so the next load of this unit counts as a new request.
        StatsIdStore.get().updateRequestId(adUnit);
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

        // In the background no request is made, and the strategy receives an AppInBackground load
        // error.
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
                // Exceptions from the adapter become load errors carrying the exception message.
                mLoadStrategy.onLoadError(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AdLoadFail.createExtraMsgError(e.getMessage()));
            }
        }
    }

}

/*
 * Runs bidding rounds over the ad units of the root group's last group. Each loadable unit gets a
 * bid request, and each answer counts down a shared tally. When all have answered, the unit with
 * the highest eCPM is told it won, the rest are told they lost, and only the winner's ad is
 * loaded. A round with no winner, or a reload after the winner fails to load, starts a new round
 * after an exponential backoff. Bid callbacks are posted to the UI thread, so the tally and the
 * winner are updated on that thread.
 */
package com.minovex.adsdk.ad.loader;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.ResponseBidResult;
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BiddingAdGroupLoader extends BaseAdGroupLoader {

    private static final String TAG = "ADSDK_BiddingAdGroupLoader";
    /**
     * Tracks one bidding round: how many units still have to answer, and the best bid so far.
     * reStart must be called with the number of units requested before any result arrives. Each
     * unit must then report exactly once, through either onBiddingResult overload, for the round
     * to finish.
     */
    public static class WinAdUnitInfo{
        private AdUnit mWinAdUnit;
        private double mWinEcpm;
        private Bundle mWinAdPriceBundle;
        private int mBiddingResultCount;

        public WinAdUnitInfo( ) {
        }

        public AdUnit getWinAdUnit(){
            return mWinAdUnit;
        }

        public Bundle getWinAdPriceBundle() {
            return mWinAdPriceBundle;
        }

        public void reStart(int adUnitCount){
            mWinAdUnit = null;
            mWinEcpm = 0.0d;
            mWinAdPriceBundle = null;
            mBiddingResultCount = adUnitCount;
        }

        public void onBiddingResult(){
            mBiddingResultCount--;
        }

        /**
         * The round is done only when the count is back to exactly zero. For example, after
         * reStart(3) it takes three reports.
         */
        public boolean isBiddingNotFinish(){
          return mBiddingResultCount != 0;
        }

        /**
         * Uses >= so a bid equal to the current best replaces it: with bids 2.0 then 2.0, the
         * later unit wins. The best starts at 0.0, so a lone zero bid still wins, while a negative
         * bid never does.
         */
        public void onBiddingResult(double ecpm , AdUnit adUnit , Bundle bundle){
            onBiddingResult();
            if (ecpm >= mWinEcpm){
                mWinAdUnit = adUnit;
                mWinEcpm = ecpm;
                mWinAdPriceBundle = bundle;
            }
        }

        /**
         * True when no winner has been picked yet or the id belongs to another unit. Callers use
         * this to ignore events from units that lost.
         */
        public boolean isNotWinAdUnit(String adUnitId){
            return mWinAdUnit == null || !TextUtils.equals( mWinAdUnit.getAdUnitId() , adUnitId);
        }
    }

    private final WinAdUnitInfo mWinAdUnitInfo = new WinAdUnitInfo();
    /**
     * Counts consecutive failed rounds for the whole group and drives the backoff delay. It is
     * reset when the winner loads or when needSwitchConfig() holds during a reload.
     */
    private int mRetryAttempt = 0;

    protected BiddingAdGroupLoader(PlacementAdUnit placementAdUnit,
            AdGroup rootAdGroup, BaseLoadStrategy loadStrategy) {
        super(  placementAdUnit, rootAdGroup, loadStrategy);
    }

    /**
     * One id shared by all units of a round. load() renews it, and so does a shown ad.
     */
    private String mAdRequestId;
    /**
     * Collects each accepted bid's platform name and eCPM for the current round. The whole
     * collection is passed to every adapter when the result is announced.
     */
    private ResponseBidResult mResponseBidResult;

    public void load() {
        updateGroupRequestId();
        loadAllAdUnitForBid();
    }

    /**
     * Set when a reload finds the group outside the current config. loadByAdGroupUpdate restarts
     * bidding only while this is set, and starting a round clears it.
     */
    private boolean isGroupStopLoading ;

    public void loadByAdGroupUpdate(){
        if (isGroupStopLoading){
            loadAllAdUnitForBid();
        }
    }

    private void updateGroupRequestId() {
        mAdRequestId = UUID.randomUUID().toString();
    }

    private void loadAllAdUnitForBid() {
        List<AdUnit> loadAdUnitList = new ArrayList<>();

        // Refreshed every round; notifyBiddingResult later walks this same group.
        mLastAdGroup = mRootAdGroup.getLastAdGroup();
        for (AdUnit adUnit : mLastAdGroup.getAdUnits()) {
            // Every unit of the group gets the round's request id, including units that canLoad
            // rejects.
            StatsIdStore.get().updateRequestId(adUnit, mAdRequestId);
            if (canLoad(adUnit)) {
                loadAdUnitList.add(adUnit);
            }
        }
        // Nothing is loadable, so no round starts and the tally, the winner and isGroupStopLoading
        // keep their old values.
        if (loadAdUnitList.isEmpty()) {
            if (LogUtil.isShowLog()){
                Log.d(  TAG,
                        "load :"+mPlacementAdUnit.getPlacementId()+" , is loading or fill just wait");
            }
            return;
        }
        if (LogUtil.isShowLog()) {
            Log.d(TAG,
                    "load :" + mPlacementAdUnit.getPlacementId() + " , adUnitList : "
                            + loadAdUnitList.size());
        }
        // The tally must equal the number of requests about to be sent, because each request
        // answers once; a fresh ResponseBidResult follows for the same round.
        mWinAdUnitInfo.reStart(loadAdUnitList.size());
        mResponseBidResult = new ResponseBidResult();
        innerBiddingLoad( loadAdUnitList);
        isGroupStopLoading = false;
    }

    @Override
    public void reload( String adUnitId, ReloadOpportunity reloadOpportunity) {
        if (mWinAdUnitInfo.isNotWinAdUnit(adUnitId)){
            return;
        }
        reload(reloadOpportunity);
    }

    /**
     * Decides when the next round starts: the two error reasons wait with backoff, and every other
     * reason bids at once.
     */
    private void reload(ReloadOpportunity reloadOpportunity) {
        if (isNotCurrentConfigAdGroup()) {
            LogUtil.i(TAG,"has switch config, bidding group is not in new config, stop load");
            isGroupStopLoading = true;
            return;
        }
        if (needSwitchConfig()){
            mRetryAttempt = 0;
        }
        if (reloadOpportunity == ReloadOpportunity.ALL_BIDDING_ERROR
         || reloadOpportunity == ReloadOpportunity.LOAD_ERROR ){
            mRetryAttempt++;
            // The delay is 2^min(6, attempt) seconds: attempt 1 waits 2 s, attempt 3 waits 8 s,
            // and from attempt 6 on it stays at 64 s (64000 ms).
            long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mRetryAttempt)));
            ThreadUtils.runOnUiThreadDelay(this::loadAllAdUnitForBid , retryDelay);
        }else{
            loadAllAdUnitForBid();
        }
    }

    @Override
    public void onLoadBiddingFail(String adUnitId) {
        // Counts the unit as answered without a bid, then checks whether the round is complete.
        ThreadUtils.runOnUiThread(() -> {
            mWinAdUnitInfo.onBiddingResult();
            checkAllBiddingResult();
        });
    }

    @Override
    public void onLoadBiddingSuccess(String adUnitId, Bundle bundle) {
        ThreadUtils.runOnUiThread(() -> {
            // The bundle's value is multiplied by 1000 to get eCPM, so 0.0025 becomes 2.5. A
            // missing key gives 0.0.
            double ecpm = bundle.getDouble("ad_value" , 0.0d) * 1000;
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            // A bid below the unit's floor is treated as a failure; the posted onLoadBiddingFail
            // task does the counting, so this task does not count it again.
            if (checkBidFloor(adUnit , ecpm)){
                onLoadBiddingFail(adUnitId);
                return;
            }
            // A unit with no platform is recorded under an empty name.
            mResponseBidResult.addBidResult(adUnit.getPlatform() == null ? "":adUnit.getPlatform().name, ecpm);
            mWinAdUnitInfo.onBiddingResult(ecpm, adUnit ,bundle);
            checkAllBiddingResult();
        });
    }

    /**
     * Runs after every answer but acts only once the last one is in.
     */
    private void checkAllBiddingResult() {
        if (mWinAdUnitInfo.isBiddingNotFinish()){
            return;
        }
        AdUnit winAdUnit = mWinAdUnitInfo.getWinAdUnit();
        // The strategy hears the outcome even when no unit won, in which case winAdUnit is null.
        mLoadStrategy.onAllBiddingResult(mPlacementAdUnit , mAdRequestId , winAdUnit, mWinAdUnitInfo.getWinAdPriceBundle());
        if (winAdUnit != null){
            notifyBiddingResult(winAdUnit);
            innerAdLoad(winAdUnit);
        }else{
            // No unit bid at or above its floor, so a new round is scheduled with backoff.
            reload( ReloadOpportunity.ALL_BIDDING_ERROR);
        }
    }

    @Override
    public void onLoadSuccess( String adUnitId) {
        // Only the winner's successful load ends the backoff sequence.
        if (mWinAdUnitInfo.isNotWinAdUnit(adUnitId)){
            return;
        }
        mRetryAttempt = 0;
    }

    @Override
    public void onAdShow(String adUnitId) {
        // A shown ad gives the next round a new request id, including rounds started by reload.
        updateGroupRequestId();
    }

    private void innerBiddingLoad(List<AdUnit> adUnitList) {
        // Reset once per round, before all bid requests are sent.
        mLoadStrategy.resetOnLoadedStatus();
        for (AdUnit adUnit : adUnitList) {
            innerBiddingLoad( adUnit);
        }
    }

    private void innerBiddingLoad(AdUnit adUnit) {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "innerBiddingLoad " + " adUnitId " + adUnit.getAdUnitId() + "  :  "
                    + adUnit.getPlatform());
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        AdapterRepository.get().doInitAdapter(adapter);

        // In the background no request is made; the strategy receives an AppInBackground bid
        // failure instead.
        if (AppStatus.getInstance().isAppInBackground()) {
            mLoadStrategy.onLoadBiddingFail(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AppInBackground);
        } else {
            StatsIdStore.get().cacheLoadStartTime(adUnit);
            try {
                long startTime = System.currentTimeMillis();
                mLoadStrategy.doAdapterBiddingRequest(adapter, adUnit);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "innerBiddingLoad  real load diff duration :  " + (
                                    System.currentTimeMillis() - startTime));
                }
            } catch (Throwable e) {
                // A request that throws is reported as a bid failure carrying the exception
                // message.
                mLoadStrategy.onLoadBiddingFail(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AdLoadFail.createExtraMsgError(e.getMessage()));
            }
        }
    }

    /**
     * Loads the winner's ad only; failures here go to the strategy's onLoadError rather than the
     * bid-failure path.
     */
    private void innerAdLoad(AdUnit adUnit) {
        mLoadStrategy.resetOnLoadedStatus();
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG,
                    "innerAdLoad " + " adUnitId " + adUnit.getAdUnitId() + "  :  "
                            + adUnit.getPlatform());
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        AdapterRepository.get().doInitAdapter(adapter);

        if (AppStatus.getInstance().isAppInBackground()) {
            mLoadStrategy.onLoadError(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AppInBackground);
        } else {
            StatsIdStore.get().cacheLoadStartTime(adUnit);
            try {
                long startTime = System.currentTimeMillis();
                mLoadStrategy.doAdapterLoad(adapter, adUnit);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "innerAdLoad  real load diff duration :  " + (
                                    System.currentTimeMillis() - startTime));
                }
            } catch (Throwable e) {
                mLoadStrategy.onLoadError(adUnit.getAdUnitId() , StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) , AdError.AdLoadFail.createExtraMsgError(e.getMessage()));
            }
        }
    }

    /**
     * Returns true when the bid is below the floor, for example floor 3.0 with bid 2.5; a bid of
     * exactly 3.0 returns false. On true, the adapter is told it lost, with the floor as the
     * winning eCPM under a fixed platform name, and its cached ad is destroyed.
     */
    private boolean checkBidFloor(AdUnit adUnit, double ecpm) {
        if (ecpm < adUnit.getBidFloor()){
            Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
            ResponseBidResult responseBidResult = new ResponseBidResult();
            responseBidResult.setWinPlatform(Platform.APPLOVINMAX.name);
            responseBidResult.setWinEcpm(adUnit.getBidFloor());
            adapter.setBiddingResult(adUnit.getAdUnitId(), false, responseBidResult);
            adapter.destroyCacheAd(adUnit.getAdUnitId());
            return true;
        }
        return false;
    }

    private  void notifyBiddingResult(AdUnit winAdUnit) {
        long startTime = System.currentTimeMillis();
        // Walks the whole last group, so units not requested this round are also told they lost
        // and have their cached ad destroyed.
        for (AdUnit adUnit : mLastAdGroup.getAdUnits()) {
            if (TextUtils.equals(winAdUnit.getAdUnitId(), adUnit.getAdUnitId())) {
                AdapterRepository.get().getLoadAdapter(winAdUnit.getPlatform())
                        .setBiddingResult(winAdUnit.getAdUnitId(), true, mResponseBidResult);
            } else {
                Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
                adapter.setBiddingResult(adUnit.getAdUnitId(), false, mResponseBidResult);
                adapter.destroyCacheAd(adUnit.getAdUnitId());
            }
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG,"notifyBiddingResult cost : " + Math.abs(System.currentTimeMillis() - startTime));
        }
    }


}

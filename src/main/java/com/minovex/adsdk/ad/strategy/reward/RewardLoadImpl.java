/*
 * Builds rewarded-video load, bidding and show calls for an adapter. It chooses between the
 * adapter's bidding entry points and its regular ones by whether the unit belongs to a
 * remote-bidding network.
 */
package com.minovex.adsdk.ad.strategy.reward;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.RequestAttachNetworkInfo;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.utils.BiddingUtils;
import com.minovex.adsdk.utils.S2SUtils;

public class RewardLoadImpl extends RewardLoadApi {

    public RewardLoadImpl(String placeId) {
        super(placeId);
    }

    @Override
    public void doAdapterLoad(Adapter adapter, AdUnit unit) {
        String adUnitId = unit.getAdUnitId();
        String rid = StatsIdStore.get().getRequestId(adUnitId);
        RequestAd requestAd = new RequestAd(adUnitId, rid, AdType.REWARDED);
        requestAd.putExtra("retryType", unit.getRetryType());
        // S2S networks get extra request parameters from S2SUtils, and an attached APS network
        // adds its own ad unit id as apsRewardId.
        if (BiddingUtils.isS2SNetWork(unit)) {
            S2SUtils.addS2SParams(requestAd, unit);
        }
        RequestAttachNetworkInfo apsNetwork =
                unit.getRequestAttachNetWorkInfo(Platform.APS);
        if (apsNetwork != null) {
            requestAd.putExtra("apsRewardId",
                    apsNetwork.getAdUnitId());
        }
        // Remote-bidding units load through the bidding entry point by ad unit id alone; innerShow
        // makes the same check, so a unit loaded one way is shown the same way.
        if (BiddingUtils.isRemoteBiddingNetwork(unit)) {
            adapter.loadRewardBiddingAd(adUnitId, this);
        } else {
            adapter.loadRewardedVideoAd(requestAd, this);
        }

    }

    @Override
    public void doAdapterBiddingRequest(Adapter adapter, AdUnit unit) {
        String adUnitId = unit.getAdUnitId();
        String rid = StatsIdStore.get().getRequestId(adUnitId);
        // Unlike a regular load, the bidding request carries only the id, request id and type,
        // with no retry or network extras.
        RequestAd requestAd = new RequestAd(adUnitId, rid, AdType.REWARDED);
        adapter.loadRewardBiddingRequest(requestAd, this);
    }

    @Override
    protected AdUnit innerShow(Adapter adapter, AdUnit unit) {
        if (BiddingUtils.isRemoteBiddingNetwork(unit)) {
            adapter.showRewardedVideoBiddingAd(unit.getAdUnitId(), this);
        } else {
            adapter.showRewardedVideoAd(unit.getAdUnitId(), this);
        }
        return unit;
    }
}

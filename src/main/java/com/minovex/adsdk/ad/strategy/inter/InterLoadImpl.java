/*
 * Fills in the interstitial steps of the rewarded load strategy: building the interstitial
 * request, asking for a bid, and showing. Each hook takes the unit's request id from StatsIdStore
 * and passes this strategy as the adapter's listener, so the network's answers come back into the
 * same object that started the call.
 */
package com.minovex.adsdk.ad.strategy.inter;

import com.minovex.adsdk.ad.strategy.reward.RewardLoadApi;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.RequestAttachNetworkInfo;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.utils.BiddingUtils;
import com.minovex.adsdk.utils.S2SUtils;

/**
 * Interstitial and splash placements: loaded and shown like rewarded ads, through the
 * interstitial calls of the adapter.
 */
public class InterLoadImpl extends RewardLoadApi {
    private static final String TAG = "ADSDK_InterLoadImpl";

    public InterLoadImpl(String placementId) {
        super(placementId);
    }

    @Override
    public void doAdapterLoad(Adapter adapter, AdUnit unit) {
        String adUnitId = unit.getAdUnitId();
        // The request id is looked up by unit id and travels inside the request to the adapter.
        String rid = StatsIdStore.get().getRequestId(adUnitId);
        RequestAd requestAd = new RequestAd(adUnitId, rid, AdType.INTERSTITIAL);
        // Passes the unit's retry type on to the adapter as an extra.
        requestAd.putExtra("retryType", unit.getRetryType());
        if (BiddingUtils.isS2SNetWork(unit)) {
            S2SUtils.addS2SParams(requestAd, unit);
        }
        // When the unit has an attached APS network, that network's unit id goes in as
        // apsInterstitialId; without an APS entry no extra is added.
        RequestAttachNetworkInfo apsNetwork = unit.getRequestAttachNetWorkInfo(Platform.APS);
        if (apsNetwork != null) {
            requestAd.putExtra("apsInterstitialId", apsNetwork.getAdUnitId());
        }
        // Remote-bidding units load by unit id alone, so the request built above and its extras
        // are used only on the plain path.
        if (BiddingUtils.isRemoteBiddingNetwork(unit)) {
            adapter.loadInterstitialBiddingAd(adUnitId, this);
        } else {
            adapter.loadInterstitialAd(requestAd, this);
        }
    }

    @Override
    public void doAdapterBiddingRequest(Adapter adapter, AdUnit unit) {
        String adUnitId = unit.getAdUnitId();
        String rid = StatsIdStore.get().getRequestId(adUnitId);
        // The bid request carries no extras, only the unit id, the request id and the format.
        adapter.loadInterstitialBiddingRequest(new RequestAd(adUnitId, rid, AdType.INTERSTITIAL), this);
    }

    @Override
    protected AdUnit innerShow(Adapter adapter, AdUnit unit) {
        // Same branch as doAdapterLoad, so the show reaches the path that loaded the ad.
        if (BiddingUtils.isRemoteBiddingNetwork(unit)) {
            adapter.showInterstitialBiddingAd(unit.getAdUnitId(), this);
        } else {
            adapter.showInterstitialAd(unit.getAdUnitId(), this);
        }
        // The unit is returned right after the adapter call, before any show callback has arrived.
        return unit;
    }
}

/*
 * Concrete native strategy that builds the native load request for an adapter and renders a loaded
 * unit into the container. Rendering uses the layout configured for this placement and the unit's
 * platform.
 */
package com.minovex.adsdk.ad.strategy.nativead;

import android.view.ViewGroup;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.StatsIdStore;

public class NativeLoadImpl extends NativeLoadApi {

    public NativeLoadImpl(String placeId) {
        super(placeId);
    }

    @Override
    protected AdUnit innerShow(ViewGroup parent, Adapter adapter, AdUnit unit) {
        // The unit is returned as soon as the adapter call returns, with this object passed to the
        // adapter as its listener.
        adapter.showNativeAd(unit.getAdUnitId(), parent, getLayoutResId(unit), this);
        return unit;
    }

    @Override
    public void doAdapterLoad(Adapter adapter, AdUnit unit) {
        AdType type = unit.getAdType();
        String adUnitId = unit.getAdUnitId();
        String rid = StatsIdStore.get().getRequestId(adUnitId);
        RequestAd requestAd = new RequestAd(adUnitId, rid, type);
        requestAd.putExtra("retryType", unit.getRetryType());
        // The placement's ad type is sent alongside the unit's own type, so the adapter receives
        // both.
        requestAd.putExtra("placementAdType",
                DataRepository.get().getPlacementAdUnit(unit.getPlacementId()).getAdType());
        adapter.loadNativeAd(requestAd, this);
    }

    @Override
    public void doAdapterBiddingRequest(Adapter adapter, AdUnit unit) {
        // bidding request not supported for native
    }

    private int getLayoutResId(AdUnit unit) {
        return DataRepository.get().getLayoutResId(getPlacementId(), unit.getPlatform());
    }
}

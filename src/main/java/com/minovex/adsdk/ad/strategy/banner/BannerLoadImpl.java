/*
 * Concrete banner strategy that routes show, load and bidding-request calls to the platform
 * adapter according to the ad unit's type, and passes itself as the listener on each call. Banner
 * units go through bidding or plain adapter methods depending on BiddingUtils' remote-bidding
 * check, while native units use the native methods. Load requests carry the unit's retry type.
 * Banner requests also carry the attached APS banner id when present and the placement's banner
 * size, or the default size when none is configured. Bidding requests are sent for banners only;
 * native units get a bidding failure reported at once.
 */
package com.minovex.adsdk.ad.strategy.banner;

import android.view.ViewGroup;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.RequestAttachNetworkInfo;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.utils.BiddingUtils;

public class BannerLoadImpl extends BannerLoadApi {
    public static final String TAG = "ADSDK_BannerLoadImpl";


    public BannerLoadImpl(String placementId) {
        super(placementId);
    }


    @Override
    protected AdUnit innerShow(ViewGroup parent, Adapter adapter, AdUnit adUnit) {
        AdType adType = adUnit.getAdType();
        // Types other than BANNER and NATIVE make no adapter call, and the unit is still returned.
        switch (adType) {
            case BANNER:
                if (BiddingUtils.isRemoteBiddingNetwork(adUnit)) {
                    adapter.showBannerBiddingAd(adUnit.getAdUnitId(), parent, this);
                } else {
                    adapter.showBannerAd(adUnit.getAdUnitId(), parent, this);
                }
                break;
            case NATIVE:
                adapter.showNativeAd(adUnit.getAdUnitId(), parent, getLayoutResId(), this);
                break;
        }
        // The unit is returned whenever the adapter call does not throw; a throw is caught by the
        // caller in BannerLoadApi and reported as a show error.
        return adUnit;
    }

    private int getLayoutResId() {
        return -100;

    }


    @Override
    public void doAdapterLoad(Adapter adapter, AdUnit adUnit) {
        AdType adType = adUnit.getAdType();
        String adUnitId = adUnit.getAdUnitId();
        // The request id is looked up per ad unit in StatsIdStore, so adapter callbacks carry the
        // id issued for this load.
        RequestAd requestAd = new RequestAd(adUnitId, StatsIdStore.get().getRequestId(adUnitId), adType);
        requestAd.putExtra("retryType", adUnit.getRetryType());
        switch (adType) {
            case NATIVE:
                // Native requests also carry the placement's ad type, read from the placement
                // configuration rather than from the unit.
                requestAd.putExtra("placementAdType", DataRepository.get().getPlacementAdUnit(adUnit.getPlacementId()).getAdType());
                adapter.loadNativeAd(requestAd, this);
                break;
            case BANNER:
                RequestAttachNetworkInfo apsAttachInfo = adUnit.getRequestAttachNetWorkInfo(Platform.APS);
                if (apsAttachInfo != null) {
                    requestAd.putExtra("apsBannerId", apsAttachInfo.getAdUnitId());
                }

                BannerSize bannerSize = DataRepository.get().getBannerSize(adUnit.getPlacementId());
                // A placement without a configured size loads with BannerSize.getDefault().
                if (bannerSize == null) {
                    bannerSize = BannerSize.getDefault();
                }
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "load banner height:" + bannerSize.getHeightDp());
                }

                // The bidding load takes no size argument; only the plain banner load receives
                // bannerSize.
                if (BiddingUtils.isRemoteBiddingNetwork(adUnit)) {

                    adapter.loadBannerBiddingAd(requestAd, this);

                } else {
                    adapter.loadBannerAd(requestAd, bannerSize, this);
                }
                break;
        }
    }

    @Override
    public void doAdapterBiddingRequest(Adapter adapter, AdUnit adUnit) {
        AdType adType = adUnit.getAdType();
        String adUnitId = adUnit.getAdUnitId();
        String requestId = StatsIdStore.get().getRequestId(adUnitId);
        RequestAd requestAd = new RequestAd(adUnitId, requestId, adType);
        switch (adType) {
            case BANNER:
                RequestAttachNetworkInfo apsAttachInfo = adUnit.getRequestAttachNetWorkInfo(Platform.APS);
                if (apsAttachInfo != null) {
                    requestAd.putExtra("apsBannerId", apsAttachInfo.getAdUnitId());
                }

                BannerSize bannerSize = DataRepository.get().getBannerSize(adUnit.getPlacementId());
                if (bannerSize == null) {
                    bannerSize = BannerSize.getDefault();
                }
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "load banner height:" + bannerSize.getHeightDp());
                }

                // Unlike the bidding load, the bidding request passes the banner size to the
                // adapter.
                adapter.loadBannerBiddingRequest(requestAd, bannerSize, this);

                break;
            case NATIVE:
                // Native units fail the bidding request immediately through onLoadBiddingFail with
                // a "not support" message.
                onLoadBiddingFail(adUnitId, requestId, AdError.AdLoadBiddingRequestFail.createExtraMsgError("not support"));
                break;


        }
    }

}

/*
 * Base class for a placement's load strategy. It receives adapter callbacks for bidding, loading,
 * showing, clicks and rewards, records each one as a Stats event, and passes load, bid and show
 * events on to the AdGroupLoaderManager it creates for the placement. The constructor looks up the
 * PlacementAdUnit, builds the manager with this strategy, and registers for app status changes.
 * Subclasses supply doAdapterLoad and doAdapterBiddingRequest, which the group loaders call, and
 * use reLoad to ask the manager to retry. The app listener gets onADLoaded only for the first fill
 * after each resetOnLoadedStatus, and readiness is the first placement unit whose adapter reports
 * valid, unless AlgorithmManager blocks it.
 */
package com.minovex.adsdk.ad.strategy;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.ad.loader.AdGroupLoaderManager;
import com.minovex.adsdk.ad.loader.ReloadOpportunity;
import com.minovex.adsdk.algorithm.AlgorithmManager;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.PlacementAdUnit;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.impression.AdRevenueManager;
import com.minovex.adsdk.repository.AdapterRepository;

public abstract class BaseLoadStrategy implements LoadApi, Adapter.IAdLoadListener, Adapter.IAdShowListener, Adapter.IBiddingListener, AppStatus.AppStatusListener {
    private static final String TAG = "ADSDK_InHouseStrategy";

    /**
     * May be null until setAdListener is called; each callback checks it before use.
     */
    protected IADListener mAdListener;
    /**
     * True once onADLoaded has fired since the last resetOnLoadedStatus, which the group loaders
     * call at the start of a pass.
     */
    protected boolean isOnAdLoaded = false;
    public final PlacementAdUnit mPlacementAdUnit;
    private final AdGroupLoaderManager mAdGroupLoaderManager;

    public BaseLoadStrategy(String placementId) {
        mPlacementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        // The manager gets this strategy, so its loaders can call doAdapterLoad, onLoadError and
        // resetOnLoadedStatus on it.
        mAdGroupLoaderManager = new AdGroupLoaderManager(mPlacementAdUnit, this);
        AppStatus.getInstance().addAppStatusListener(this);
    }

    @Override
    public void load() {
        mAdGroupLoaderManager.load();
    }

    public abstract void doAdapterBiddingRequest(Adapter adapter, AdUnit adUnit);

    @Override
    public void onBiddingRequest(String adUnitId, String requestId) {
        Stats.statsAdBidRequest(adUnitId, requestId);
    }

    @Override
    public void onLoadBiddingFail(String adUnitId, String requestId, AdError error) {
        // Load duration comes from the start time the loaders cached with cacheLoadStartTime.
        Stats.statsAdBidError(adUnitId, requestId, StatsIdStore.get().getLoadDuration(adUnitId), error);
        mAdGroupLoaderManager.onLoadBiddingFail(adUnitId);
    }

    @Override
    public void onLoadBiddingSuccess(String adUnitId, String requestId, Bundle adValueData) {
        Stats.statsAdBidResponse(adUnitId, requestId, StatsIdStore.get().getLoadDuration(adUnitId), adValueData);
        mAdGroupLoaderManager.onLoadBiddingSuccess(adUnitId, adValueData);
    }

    public void onAllBiddingResult(PlacementAdUnit placementAdUnit, String requestId, AdUnit adUnitWithBidInfo, Bundle bidFailInfo) {
        Stats.statsAdBidResult(placementAdUnit, requestId, adUnitWithBidInfo, bidFailInfo);
    }

    @Override
    public void onNetworkRequest(String adUnitId, String requestId) {
        Stats.statsNetworkRequest(adUnitId, requestId);
    }

    @Override
    public void onLoadSuccess(String adUnitId, String requestId, Bundle adValueData) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "onAdLoadSuccess : " + adUnitId + ", idType: " + adUnit.getIdType() + ", adValueData: " + adValueData.toString());
        }
        Stats.statsADFill(adUnitId, requestId, StatsIdStore.get().getLoadDuration(adUnitId), adValueData);
        // The manager hears of the success first, so a waterfall loader resets its backoff before
        // the app listener is told.
        mAdGroupLoaderManager.onLoadSuccess(adUnitId);
        checkLoadResult(adUnit);
        adUnit.updateFillAdData(adValueData);
        // Sorting follows updateFillAdData, so the new fill price is used; a price of 0 or less
        // leaves the order unchanged.
        if (adUnit.getEcpm() > 0) {
            mPlacementAdUnit.sortAdUnitByPrice();
        }
        AdRevenueManager.get().onAdFill(adUnitId);
        AlgorithmManager.get().addFilled(adUnitId);
    }

    @Override
    public void onLoadError(String adUnitId, String requestId, AdError error) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // A null error skips the stats but still reaches the listener's onError.
        if (error != null) {
            Stats.statsADFillError(adUnitId, requestId, error, StatsIdStore.get().getLoadDuration(adUnitId));
        }
        if (mAdListener != null) {
            mAdListener.onError(getPlatform(adUnit), error);
        }
    }

    @Override
    public void onShowError(String adUnitId, String requestId, AdError adError, Bundle adValueData) {
        if (adValueData != null) {
            Stats.statsADShowError(adUnitId, requestId, adValueData);
        }
        // A show error reaches the app listener as a close, so the app handles it like a dismissed
        // ad.
        onShowError(adUnitId, adError);

    }

    public void onShowError(String adUnitId, AdError adError) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (mAdListener != null) {
            mAdListener.onADClose(getPlatform(adUnit));
        }
    }

    @Override
    public void onADAction(int type, String adUnitId, String requestId, Bundle adValueData) {
        // Only type 1 is counted as an impression for revenue and the algorithm; other types are
        // ignored.
        if (1 == type) {
            Stats.statsMediationCallbackReceived(adUnitId, requestId, adValueData);
            AdRevenueManager.get().onAdImpression(adUnitId, adValueData);
            AlgorithmManager.get().addShownAndUpdateCfg(adUnitId);
        }

    }

    @Override
    public void onADShow(String adUnitId, String requestId, boolean isImpression) {
        Stats.statsADShow(adUnitId, requestId);
        //更新此广告的展示时间
        StatsIdStore.get().updateShowTimestamp(adUnitId);
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (mAdListener != null) {
            mAdListener.onADShow(getPlatform(adUnit));
        }
        // Tells the loaders about the show; both loader types renew request ids in response.
        mAdGroupLoaderManager.onAdShow(adUnitId);
    }

    @Override
    public void onADShowReceived(String adUnitId, String requestId, boolean isImpression) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        Bundle adValueData = new Bundle();
        // The value comes from the unit's stored ad value, and the currency is always reported as
        // USD.
        adValueData.putString("ad_value", String.valueOf(adUnit.getAdValue()));
        adValueData.putString("currency", "USD");
        onADShowReceived(adUnitId, requestId, isImpression, adValueData);
    }

    @Override
    public void onADShowReceived(String adUnitId, String requestId, boolean isImpression, Bundle adValueData) {
        Stats.statsADShowCallBackReceived(adUnitId, requestId, adValueData);
        // The stats event is recorded in either case, but revenue and algorithm counts change only
        // for real impressions.
        if (isImpression) {
            AdRevenueManager.get().onAdImpression(adUnitId, adValueData);
            AlgorithmManager.get().addShownAndUpdateCfg(adUnitId);
        }
    }

    @Override
    public void onADClick(String adUnitId, String requestId, Bundle adValueData) {
        Stats.statsADClick(adUnitId, requestId, adValueData);
        if (mAdListener != null) {
            mAdListener.onADClick(getPlatform(DataRepository.get().getAdUnit(adUnitId)));
        }
        AlgorithmManager.get().updateClickInfo(adUnitId);
    }

    @Override
    public void onADClose(String adUnitId, String requestId, Bundle adValueData) {
        Stats.statsADClose(adUnitId, requestId, adValueData);
        if (mAdListener != null) {
            mAdListener.onADClose(getPlatform(DataRepository.get().getAdUnit(adUnitId)));
        }
    }

    @Override
    public void onRewardedVideoCompleted(String adUnitId, String requestId, Bundle adValueData) {
        Stats.statsADRewardCallbackReceived(adUnitId, requestId, adValueData);
    }


    @Override
    public AdUnit isReady() {
        // isReady records a readiness event, while isValid runs the same check without stats.
        return isReady(true);
    }

    @Override
    public AdUnit isValid() {
        return isReady(false);
    }

    public AdUnit isReady(boolean stats) {
        AdUnit adUnit = getValidShowAdUnit();
        boolean isReady = adUnit != null;
        //屏蔽逻辑
        if (isReady && !AlgorithmManager.get().isPermitShow(adUnit.getAdUnitId())) {
            if (stats) {
                Stats.statsADReady(adUnit.getPlacementId(), adUnit.getAdUnitId(), false, "shield");
            }
            return null;
        }
        if (stats) {
            // When nothing is ready, the strategy's own placement id and a null unit id are
            // reported.
            Stats.statsADReady(isReady ? adUnit.getPlacementId() : getPlacementId(), isReady ? adUnit.getAdUnitId() : null, isReady);
        }
        return adUnit;
    }

    public AdUnit getValidShowAdUnit() {
        // The units are scanned in the placement's current order, which the fill-time price sort
        // can change, so the first valid unit wins.
        for (AdUnit adUnit : mPlacementAdUnit.getAdUnits()) {
            final Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
            if (adapter.isValid(adUnit.getAdUnitId())) {
                return adUnit;
            }
        }
        return null;
    }

    protected void reLoad(String adUnitId, ReloadOpportunity reloadOpportunity) {
        mAdGroupLoaderManager.reload(adUnitId, reloadOpportunity);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setAdListener(IADListener adListener) {
        mAdListener = adListener;
    }


    public PlacementAdUnit getPlacementAdUnit() {
        return mPlacementAdUnit;
    }

    /**
     * Returns null when the placement was not found at construction.
     */
    public String getPlacementId() {
        if (getPlacementAdUnit() != null) {
            return getPlacementAdUnit().getPlacementId();
        }
        return null;
    }

    /**
     * Maps a null unit or null platform to the UNKNOWN name, so listener callbacks always get a
     * platform string.
     */
    private String getPlatform(AdUnit adUnit) {
        if (adUnit == null) {
            return Platform.UNKNOWN.name;
        }
        Platform platform = adUnit.getPlatform();
        if (platform == null) {
            return Platform.UNKNOWN.name;
        }
        return platform.name;
    }

    private void checkLoadResult(AdUnit adUnit) {
        //第一个成功的adunit才回调,后续不回调
        if (!isOnAdLoaded) {
            if (adUnit != null) {
                if (!isOnAdLoaded && mAdListener != null) {
                    isOnAdLoaded = true;
                    mAdListener.onADLoaded(getPlatform(adUnit));
                }
            }
        }
    }

    public void resetOnLoadedStatus() {
        isOnAdLoaded = false;
    }

    @Override
    public void onBackground() {

    }

    @Override
    public void onBackToForeground() {

    }

    /**
     * Called by the group loaders inside a try block; anything it throws is reported through
     * onLoadError as AdLoadFail.
     */
    public abstract void doAdapterLoad(Adapter adapter, AdUnit adUnit);

    /**
     * The base strategy shows nothing and returns null from both show variants.
     */
    @Override
    public AdUnit show() {
        return null;
    }

    @Override
    public AdUnit show(ViewGroup container) {
        return null;
    }

    /**
     * The activity lifecycle callbacks do nothing at this level.
     */
    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

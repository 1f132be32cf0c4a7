// Stand-in for the ad networks behind com.minovex.adsdk.common.Adapter (AppLovin MAX, MSP, the
// learnings S2S server, and the other networks the config names): they can't run here. One
// instance per platform; it fills every load at the unit's configured price, bids at least the
// unit's floor, and "plays" full-screen ads and puts a view into banner and native containers.
// Each network call is logged under the tag "AdNetwork".
package com.minovex.adsdk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minovex.adsdk.common.AdMute;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseBidResult;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.StatsIdStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StubAdapter extends Adapter {
    private static final String TAG = "AdNetwork";

    private static final int LOADING = 1;
    private static final int READY = 2;

    // Switches for tests and the example: units that answer no fill / no bid, bid prices, and
    // whether the player clicks the full-screen ads shown.
    private static final Set<String> sFailAdUnits = new HashSet<>();
    private static final Map<String, Double> sBidEcpms = new HashMap<>();
    private static boolean sUserClicks;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> mStates = new HashMap<>();
    private final Map<String, String> mRequestIds = new HashMap<>();
    private final Map<String, BannerSize> mBannerSizes = new HashMap<>();

    public StubAdapter(Platform platform) {
        super(platform);
    }

    public static void setLoadFail(String adUnitId, boolean fail) {
        if (fail) {
            sFailAdUnits.add(adUnitId);
        } else {
            sFailAdUnits.remove(adUnitId);
        }
    }

    public static void setBidEcpm(String adUnitId, double ecpm) {
        sBidEcpms.put(adUnitId, ecpm);
    }

    public static void setUserClicks(boolean userClicks) {
        sUserClicks = userClicks;
    }

    @Override
    public void init(Context context) {
        log("init");
    }

    @Override
    public boolean canLoad(String adUnitId) {
        return !mStates.containsKey(adUnitId);
    }

    @Override
    public boolean isValid(String adUnitId) {
        Integer state = mStates.get(adUnitId);
        return state != null && state == READY;
    }

    @Override
    public void destroyCacheAd(String adUnitId) {
        mStates.remove(adUnitId);
    }

    @Override
    public void setBiddingResult(String adUnitId, boolean isWin, ResponseBidResult result) {
        log("bidding result " + adUnitId + " win=" + isWin + " " + result);
    }

    @Override
    public void loadRewardedVideoAd(RequestAd requestAd, IAdLoadListener listener) {
        load("reward", requestAd.getAdUnitId(), requestAd.getRequestId(), listener);
    }

    @Override
    public void loadRewardBiddingAd(String adUnitId, IAdLoadListener listener) {
        load("reward", adUnitId, StatsIdStore.get().getRequestId(adUnitId), listener);
    }

    @Override
    public void loadRewardBiddingRequest(RequestAd requestAd, IBiddingListener listener) {
        bid(requestAd, listener);
    }

    @Override
    public void showRewardedVideoAd(String adUnitId, IAdShowListener listener) {
        showFullScreen(adUnitId, true, listener);
    }

    @Override
    public void showRewardedVideoBiddingAd(String adUnitId, IAdShowListener listener) {
        showFullScreen(adUnitId, true, listener);
    }

    @Override
    public void loadInterstitialAd(RequestAd requestAd, IAdLoadListener listener) {
        load("interstitial", requestAd.getAdUnitId(), requestAd.getRequestId(), listener);
    }

    @Override
    public void loadInterstitialBiddingAd(String adUnitId, IAdLoadListener listener) {
        load("interstitial", adUnitId, StatsIdStore.get().getRequestId(adUnitId), listener);
    }

    @Override
    public void loadInterstitialBiddingRequest(RequestAd requestAd, IBiddingListener listener) {
        bid(requestAd, listener);
    }

    @Override
    public void showInterstitialAd(String adUnitId, IAdShowListener listener) {
        showFullScreen(adUnitId, false, listener);
    }

    @Override
    public void showInterstitialBiddingAd(String adUnitId, IAdShowListener listener) {
        showFullScreen(adUnitId, false, listener);
    }

    @Override
    public void loadBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener) {
        mBannerSizes.put(requestAd.getAdUnitId(), bannerSize);
        load("banner " + bannerSize.getWidthDp() + "x" + bannerSize.getHeightDp(), requestAd.getAdUnitId(), requestAd.getRequestId(), listener);
    }

    @Override
    public void loadBannerBiddingAd(RequestAd requestAd, IAdLoadListener listener) {
        load("banner", requestAd.getAdUnitId(), requestAd.getRequestId(), listener);
    }

    @Override
    public void loadBannerBiddingRequest(RequestAd requestAd, BannerSize bannerSize, IBiddingListener listener) {
        mBannerSizes.put(requestAd.getAdUnitId(), bannerSize);
        bid(requestAd, listener);
    }

    @Override
    public void showBannerAd(String adUnitId, ViewGroup parent, IAdShowListener listener) {
        if (parent == null) {
            return;
        }
        BannerSize size = mBannerSizes.containsKey(adUnitId) ? mBannerSizes.get(adUnitId) : BannerSize.getDefault();
        View view = new View(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (size.getWidthDp() * density), (int) (size.getHeightDp() * density)));
        showInView("banner " + adUnitId, adUnitId, parent, view, listener);
    }

    @Override
    public void showBannerBiddingAd(String adUnitId, ViewGroup parent, IAdShowListener listener) {
        showBannerAd(adUnitId, parent, listener);
    }

    @Override
    public void loadNativeAd(RequestAd requestAd, IAdLoadListener listener) {
        load("native", requestAd.getAdUnitId(), requestAd.getRequestId(), listener);
    }

    @Override
    public void showNativeAd(String adUnitId, ViewGroup parent, int layoutResId, IAdShowListener listener) {
        if (parent == null) {
            return;
        }
        View view = layoutResId > 0
                ? LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false)
                : new View(parent.getContext());
        showInView("native " + adUnitId + " layout=" + layoutResId, adUnitId, parent, view, listener);
    }

    private void load(String format, String adUnitId, String requestId, IAdLoadListener listener) {
        log("load " + format + " " + adUnitId);
        mStates.put(adUnitId, LOADING);
        mRequestIds.put(adUnitId, requestId);
        listener.onNetworkRequest(adUnitId, requestId);
        mHandler.post(() -> {
            if (sFailAdUnits.contains(adUnitId)) {
                mStates.remove(adUnitId);
                log("no fill " + adUnitId);
                listener.onLoadError(adUnitId, requestId, AdError.AdLoadFail.createExtraMsgError("no fill"));
                return;
            }
            mStates.put(adUnitId, READY);
            log("filled " + adUnitId);
            listener.onLoadSuccess(adUnitId, requestId, valueBundle(adUnitId));
        });
    }

    private void bid(RequestAd requestAd, IBiddingListener listener) {
        String adUnitId = requestAd.getAdUnitId();
        String requestId = requestAd.getRequestId();
        mStates.put(adUnitId, LOADING);
        listener.onBiddingRequest(adUnitId, requestId);
        mHandler.post(() -> {
            if (sFailAdUnits.contains(adUnitId)) {
                mStates.remove(adUnitId);
                log("no bid " + adUnitId);
                listener.onLoadBiddingFail(adUnitId, requestId, AdError.AdLoadBiddingRequestFail.createExtraMsgError("no bid"));
                return;
            }
            Bundle bid = valueBundle(adUnitId);
            log("bid " + adUnitId + " ecpm " + AdUnit.getEcpm(bid));
            listener.onLoadBiddingSuccess(adUnitId, requestId, bid);
        });
    }

    private void showFullScreen(String adUnitId, boolean rewarded, IAdShowListener listener) {
        String requestId = mRequestIds.get(adUnitId);
        if (!isValid(adUnitId)) {
            listener.onShowError(adUnitId, requestId, AdError.AdShowFail.createExtraMsgError("not ready"), null);
            return;
        }
        // Used up before the close, so the reload on close may load this unit again.
        mStates.remove(adUnitId);
        Bundle value = valueBundle(adUnitId);
        log("show " + (rewarded ? "reward " : "interstitial ") + adUnitId + " muted=" + AdMute.isMute());
        mHandler.post(() -> {
            listener.onADShow(adUnitId, requestId, true);
            listener.onADShowReceived(adUnitId, requestId, true, value);
            if (sUserClicks) {
                listener.onADClick(adUnitId, requestId, value);
            }
            if (rewarded) {
                listener.onRewardedVideoCompleted(adUnitId, requestId, value);
            }
            listener.onADClose(adUnitId, requestId, value);
        });
    }

    private void showInView(String what, String adUnitId, ViewGroup parent, View view, IAdShowListener listener) {
        String requestId = mRequestIds.get(adUnitId);
        if (!isValid(adUnitId)) {
            listener.onShowError(adUnitId, requestId, AdError.AdShowFail.createExtraMsgError("not ready"), null);
            return;
        }
        mStates.remove(adUnitId);
        view.setContentDescription(adUnitId);
        parent.removeAllViews();
        parent.addView(view);
        log("show " + what + " muted=" + AdMute.isMute());
        listener.onADShow(adUnitId, requestId, true);
        listener.onADShowReceived(adUnitId, requestId, true, valueBundle(adUnitId));
    }

    /**
     * The revenue of one impression: the bid set by a test, else the unit's price, at least its
     * floor.
     */
    private Bundle valueBundle(String adUnitId) {
        double ecpm;
        if (sBidEcpms.containsKey(adUnitId)) {
            ecpm = sBidEcpms.get(adUnitId);
        } else {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            ecpm = adUnit == null ? 0 : Math.max(adUnit.getEcpm(), adUnit.getBidFloor());
        }
        Bundle bundle = new Bundle();
        bundle.putDouble("ad_value", ecpm / 1000);
        bundle.putString("currency", "USD");
        return bundle;
    }

    private void log(String msg) {
        Log.i(TAG, getPlatform().getName() + " " + msg);
    }
}

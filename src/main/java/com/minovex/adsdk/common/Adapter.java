package com.minovex.adsdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.minovex.adsdk.common.util.AdError;

/**
 * One ad network behind the SDK. Every call names the ad unit; answers come through the listener
 * given, whose calls start with (adUnitId, requestId). A network never passes a null error.
 */
public abstract class Adapter {
    private static final String TAG = "ADSDK_Adapter";

    private final Platform mPlatform;

    protected Adapter(Platform platform) {
        mPlatform = platform;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    /**
     * Called once, before the first load.
     */
    public abstract void init(Context context);

    /**
     * False while the unit is loading or holds an ad.
     */
    public abstract boolean canLoad(String adUnitId);

    /**
     * True while the unit holds an ad that can be shown.
     */
    public abstract boolean isValid(String adUnitId);

    public abstract void destroyCacheAd(String adUnitId);

    public abstract void setBiddingResult(String adUnitId, boolean isWin, ResponseBidResult result);

    public abstract void loadRewardedVideoAd(RequestAd requestAd, IAdLoadListener listener);

    public abstract void loadRewardBiddingAd(String adUnitId, IAdLoadListener listener);

    public abstract void loadRewardBiddingRequest(RequestAd requestAd, IBiddingListener listener);

    public abstract void showRewardedVideoAd(String adUnitId, IAdShowListener listener);

    public abstract void showRewardedVideoBiddingAd(String adUnitId, IAdShowListener listener);

    public abstract void loadInterstitialAd(RequestAd requestAd, IAdLoadListener listener);

    public abstract void loadInterstitialBiddingAd(String adUnitId, IAdLoadListener listener);

    public abstract void loadInterstitialBiddingRequest(RequestAd requestAd, IBiddingListener listener);

    public abstract void showInterstitialAd(String adUnitId, IAdShowListener listener);

    public abstract void showInterstitialBiddingAd(String adUnitId, IAdShowListener listener);

    public abstract void loadBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener);

    public abstract void loadBannerBiddingAd(RequestAd requestAd, IAdLoadListener listener);

    public abstract void loadBannerBiddingRequest(RequestAd requestAd, BannerSize bannerSize, IBiddingListener listener);

    public abstract void showBannerAd(String adUnitId, ViewGroup parent, IAdShowListener listener);

    public abstract void showBannerBiddingAd(String adUnitId, ViewGroup parent, IAdShowListener listener);

    public abstract void loadNativeAd(RequestAd requestAd, IAdLoadListener listener);

    /**
     * layoutResId is the host's layout for this network, 0 when none was set.
     */
    public abstract void showNativeAd(String adUnitId, ViewGroup parent, int layoutResId, IAdShowListener listener);

    public interface IAdLoadListener {
        void onNetworkRequest(String adUnitId, String requestId);

        /**
         * adValueData holds "ad_value" (revenue of one impression, double) and "currency".
         */
        void onLoadSuccess(String adUnitId, String requestId, Bundle adValueData);

        void onLoadError(String adUnitId, String requestId, AdError error);
    }

    public interface IAdShowListener {
        void onShowError(String adUnitId, String requestId, AdError error, Bundle adValueData);

        /**
         * type 1 is a paid impression reported by a mediation network.
         */
        void onADAction(int type, String adUnitId, String requestId, Bundle adValueData);

        void onADShow(String adUnitId, String requestId, boolean isImpression);

        void onADShowReceived(String adUnitId, String requestId, boolean isImpression);

        void onADShowReceived(String adUnitId, String requestId, boolean isImpression, Bundle adValueData);

        void onADClick(String adUnitId, String requestId, Bundle adValueData);

        void onADClose(String adUnitId, String requestId, Bundle adValueData);

        void onRewardedVideoCompleted(String adUnitId, String requestId, Bundle adValueData);
    }

    public interface IBiddingListener {
        void onBiddingRequest(String adUnitId, String requestId);

        void onLoadBiddingFail(String adUnitId, String requestId, AdError error);

        /**
         * adValueData holds the bid as "ad_value" (revenue of one impression, double).
         */
        void onLoadBiddingSuccess(String adUnitId, String requestId, Bundle adValueData);
    }
}

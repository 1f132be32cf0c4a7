/*
 * Holds one ad unit's configuration together with price data that changes at runtime. The ecpm is
 * a per-thousand price: updateFillAdData and getEcpm(Bundle) turn a per-impression ad_value into
 * ecpm by multiplying by 1000, and getAdValue divides by 1000 to go back. When the secondary
 * network and secondary ad unit id are empty, their getters fall back to the platform name and the
 * ad unit id and store that fallback in the field.
 */
package com.minovex.adsdk.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.core.config.model.Segment;

import java.util.List;

/**
 * config sdk  config files ad unit
 */
public class AdUnit {

    private String mPlacementId;
    private String mAdUnitId;
    private String mGroupName;
    private int mPriority;
    private Platform mPlatform;

    private AdType mAdType;//config json
    private AdType mPlacementAdType;//real adtype
    private AdGroupType mAdGroupType;
    /**
     * Read by AdGroup.sortByPrice, which orders waterfall units by this value, highest first.
     */
    private double mEcpm;

    private double mBidFloor;

    private List<RequestAttachNetworkInfo> mAttachNetWorkConfigs;
    private String mIdType;

    private List<S2SBidderNetworkInfo> mS2SBidderNetworkConfigs;

    private String mStrategyId;
    private String mDomainId;
    private String mSecondaryNetwork;
    private String mSecondaryAdUnitId;
    private Segment mSegment;

    private String mPlanId;

    private String mPaymentNetwork;
    private int mRetryType;

    public AdGroupType getAdGroupType() {
        return mAdGroupType;
    }

    public void setAdGroupType(AdGroupType adGroupType) {
        mAdGroupType = adGroupType;
    }

    public Segment getSegment() {
        return mSegment;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public int getPriority() {
        return mPriority;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public AdType getAdType() {
        return mAdType;
    }

    public AdType getPlacementAdType() {
        return mPlacementAdType;
    }

    public double getEcpm() {
        return mEcpm;
    }

    /**
     * Example: an ecpm of 2.5 gives 0.0025.
     */
    public double getAdValue() {
        return getEcpm() / 1000;
    }


    public void setEcpm(double ecpm) {
        mEcpm = ecpm;
    }

    public double getBidFloor() {
        return mBidFloor;
    }

    public void setBidFloor(double bidFloor) {
        mBidFloor = bidFloor;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getIdType() {
        return mIdType;
    }

    public RequestAttachNetworkInfo getRequestAttachNetWorkInfo(Platform platform) {
        // Linear scan that returns the first config whose platform matches, or null when none
        // does; a null config list throws NullPointerException.
        for (RequestAttachNetworkInfo info : mAttachNetWorkConfigs
        ) {
            if (platform == info.getPlatform()) {
                return info;
            }
        }
        return null;
    }

    public List<S2SBidderNetworkInfo> getS2SBidderNetWorkInfos() {
        return mS2SBidderNetworkConfigs;
    }

    public int getRetryType() {
        return mRetryType;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void setRetryType(int retryType) {
        mRetryType = retryType;
    }

    public void setPlatform(Platform platform) {
        mPlatform = platform;
    }

    public void setAdType(AdType adType) {
        mAdType = adType;
    }

    public void setPlacementAdType(AdType placementAdType) {
        mPlacementAdType = placementAdType;
    }

    public void setIdType(String idType) {
        mIdType = idType;
    }

    public String getStrategyId() {
        return mStrategyId;
    }

    public String getDomainId() {
        return mDomainId;
    }

    public String getPlanId() {
        return mPlanId;
    }

    public void setStrategyId(String strategyId) {
        mStrategyId = strategyId;
    }

    public void setDomainId(String domainId) {
        mDomainId = domainId;
    }

    public void setPlanId(String planId) {
        mPlanId = planId;
    }

    public void setAttachNetWorkConfigs(List<RequestAttachNetworkInfo> attachNetWorkConfigs) {
        mAttachNetWorkConfigs = attachNetWorkConfigs;
    }

    public void setS2SBidderNetworkConfigs(List<S2SBidderNetworkInfo> s2SBidderNetworkConfigs) {
        mS2SBidderNetworkConfigs = s2SBidderNetworkConfigs;
    }

    public void setSegment(Segment segment) {
        mSegment = segment;
    }

    public String getSecondaryNetwork() {
        // The fallback is written into the field, so once it is filled, later platform changes no
        // longer affect it; a null platform throws NullPointerException here.
        if (TextUtils.isEmpty(mSecondaryNetwork)) {
            mSecondaryNetwork = getPlatform().getName();
        }
        return mSecondaryNetwork;
    }

    public void setSecondaryNetwork(String secondaryNetwork) {
        mSecondaryNetwork = secondaryNetwork;
    }

    public String getSecondaryAdUnitId() {
        // If the ad unit id is also null or empty, the field stays empty and this check repeats on
        // every call.
        if (TextUtils.isEmpty(mSecondaryAdUnitId)) {
            mSecondaryAdUnitId = getAdUnitId();
        }
        return mSecondaryAdUnitId;
    }

    public void setSecondaryAdUnitId(String secondaryAdUnitId) {
        mSecondaryAdUnitId = secondaryAdUnitId;
    }

    public String getSegmentMsg() {
        if (mSegment == null) {
            return "void";
        }
        return mSegment.getSegmentMsg();
    }


    public String getPaymentNetwork() {
        return mPaymentNetwork;
    }

    public void setPaymentNetwork(String paymentNetwork) {
        mPaymentNetwork = paymentNetwork;
    }

    public boolean isMediation() {
        // Only these two platforms count, and they are also the ones AdGroupType maps to MAX and
        // MSP.
        return mPlatform == Platform.APPLOVINMAX || mPlatform == Platform.MSP;
    }


    public void updateFillAdData(Bundle extraData) {
        if (extraData == null) {
            return;
        }
        // A non-positive value, including a missing ad_value key, leaves the configured ecpm
        // unchanged. Example: ad_value 0.003 gives ecpm 3.0.
        double revenue = getEcpm(extraData);
        if (revenue > 0) {
            setEcpm(revenue);
        }
        // Missing keys store an empty string, which makes the secondary getters fall back to the
        // platform name and the ad unit id.
        setSecondaryNetwork(extraData.getString("secondary_network", ""));
        setSecondaryAdUnitId(extraData.getString("secondary_ad_unit_id", ""));
    }

    public static double getEcpm(Bundle extraData) {
        // A missing ad_value key reads as 0, so this returns 0; a null bundle throws
        // NullPointerException.
        return extraData.getDouble("ad_value", 0) * 1000;
    }
}

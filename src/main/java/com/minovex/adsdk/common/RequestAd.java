package com.minovex.adsdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * One load request handed to an adapter: the ad unit, the request id of the round, the format,
 * and extras such as retryType or an attached APS id.
 */
public class RequestAd {
    private static final String TAG = "ADSDK_RequestAd";

    private final String mAdUnitId;
    private final String mRequestId;
    private final AdType mAdType;
    private final Map<String, Object> mExtras = new HashMap<>();

    public RequestAd(String adUnitId, String requestId, AdType adType) {
        mAdUnitId = adUnitId;
        mRequestId = requestId;
        mAdType = adType;
    }

    public void putExtra(String key, Object value) {
        mExtras.put(key, value);
    }

    public Object getExtra(String key) {
        return mExtras.get(key);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public AdType getAdType() {
        return mAdType;
    }
}

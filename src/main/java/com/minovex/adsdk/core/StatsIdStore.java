/*
 * Process-wide store of identifiers and timings for ad statistics, reached through the lazily
 * created holder singleton. It keeps one session id, and per-ad-unit request ids, load start times
 * and show timestamps. It also keeps per-placement positions and show ids keyed by placement plus
 * position. No shown method removes entries, so values persist until overwritten.
 */
package com.minovex.adsdk.core;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StatsIdStore {

    /**
     * Created on first getSid call and then reused for the life of the process.
     */
    private String mSessionId;
    private final Map<String, String> mRequestIdMap = new HashMap<>();
    private final Map<String, String> mPositionMap = new HashMap<>();
    /**
     * Keys are placementId and position concatenated with no separator.
     */
    private final Map<String, String> mShowIdMap = new HashMap<>();
    private final Map<String, Long> mShowTimestamp = new HashMap<>();
    /**
     * Holds SystemClock.elapsedRealtime values, not wall-clock time, so durations are unaffected
     * by clock changes.
     */
    private final Map<String, Long> mLoadTimeMap = new HashMap<>();

    private static class Holder {
        private static final StatsIdStore singleton = new StatsIdStore();
    }

    private StatsIdStore() {
    }

    public static StatsIdStore get() {
        return Holder.singleton;
    }

    public String getSid() {
        if (TextUtils.isEmpty(mSessionId)) {
            mSessionId = UUID.randomUUID().toString();
        }
        return mSessionId;
    }

    /**
     * Each call replaces any existing id for the unit with a new random UUID. A null unit is
     * ignored.
     */
    public void updateRequestId(AdUnit adUnit) {
        if (adUnit == null) {
            return;
        }
        String adUnitId = adUnit.getAdUnitId();
        mRequestIdMap.put(adUnitId, UUID.randomUUID().toString());
    }

    public void updateRequestId(AdUnit adUnit, String requestId) {
        if (adUnit == null) {
            return;
        }
        String adUnitId = adUnit.getAdUnitId();
        mRequestIdMap.put(adUnitId, requestId);
    }

    /**
     * Reading an unknown ad unit creates and stores a fresh id, so hasRequestId returns true
     * afterwards.
     */
    public String getRequestId(String adUnitId) {
        if (!mRequestIdMap.containsKey(adUnitId)) {
            mRequestIdMap.put(adUnitId, UUID.randomUUID().toString());
        }
        return mRequestIdMap.get(adUnitId);
    }

    public boolean hasRequestId(AdUnit adUnit) {
        if (adUnit == null) {
            return false;
        }
        String adUnitId = adUnit.getAdUnitId();
        return mRequestIdMap.containsKey(adUnitId);
    }

    public void updatePositionAndShowId(String placementId, String position, String showId) {
        mPositionMap.put(placementId, position);
        // The position was just stored, so the key is placementId + position. For example,
        // placement "p1" with position "home" gives key "p1home".
        String key = placementId + mPositionMap.get(placementId);
        mShowIdMap.put(key, showId);
    }

    public void updatePosition(String placementId, String position) {
        mPositionMap.put(placementId, position);
    }

    public String getPosition(String placementId) {
        if (mPositionMap.containsKey(placementId)) {
            return mPositionMap.get(placementId);
        }
        // The string "void" is returned when no position was ever stored, and getShowId uses the
        // same fallback.
        return "void";
    }

    public String getShowId(String placementId, String position) {
        String key = placementId + position;
        if (mShowIdMap.containsKey(key)) {
            return mShowIdMap.get(key);
        }
        return "void";
    }

    public void updateShowTimestamp(String unitId) {
        // Wall-clock milliseconds, unlike the elapsed-realtime values used for load durations.
        mShowTimestamp.put(unitId, System.currentTimeMillis());
    }


    public long getShowTimestamp(String unitId) {
        if (mShowTimestamp.containsKey(unitId)) {
            return mShowTimestamp.get(unitId);
        }
        // -1 marks a unit that was never shown.
        return -1;
    }

    public long getLoadDuration(String unitId) {
        if (mLoadTimeMap.containsKey(unitId)) {
            // Elapsed realtime since cacheLoadStartTime. For example, a start of 5000 read at 7500
            // gives 2500 ms. A unit never started yields 0.
            return Math.abs(SystemClock.elapsedRealtime() - mLoadTimeMap.get(unitId));
        }
        return 0;
    }

    public void cacheLoadStartTime(final AdUnit adUnit) {
        // Unlike the request-id methods, a null adUnit is not checked here.
        mLoadTimeMap.put(adUnit.getAdUnitId(), SystemClock.elapsedRealtime());
    }
}

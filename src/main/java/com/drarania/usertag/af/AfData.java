/*
 * Immutable wrapper around an attribution conversion map that exposes the few fields the tags
 * read. A missing key or a null value reads as "", so callers never get null.
 */
package com.drarania.usertag.af;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer conversion data: the raw map and the fields the tags use ("" when absent).
 */
public class AfData {

    private final Map<String, String> mAllData;

    public AfData(Map<String, String> conversionData) {
        // Copied and wrapped, so later changes to the caller's map don't show here; a null map
        // throws here.
        mAllData = Collections.unmodifiableMap(new HashMap<>(conversionData));
    }

    private String get(String key) {
        String value = mAllData.get(key);
        // A key present with a null value reads as "" too.
        return value == null ? "" : value;
    }

    public String getMediaSource() {
        return get("media_source");
    }

    public String getAfStatus() {
        return get("af_status");
    }

    public String getCampaignId() {
        return get("campaign_id");
    }

    public String getCampaignName() {
        return get("campaign");
    }

    public String getAdSetId() {
        return get("adset_id");
    }

    public String getAgency() {
        return get("agency");
    }

    public Map<String, String> getAllData() {
        return mAllData;
    }
}

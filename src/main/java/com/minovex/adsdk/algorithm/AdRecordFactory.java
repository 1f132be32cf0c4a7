/*
 * Creates AdRecord instances either by parsing a stored JSON string or from a live AdUnit at fill
 * or show time.
 */
package com.minovex.adsdk.algorithm;

import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.StatsIdStore;

import org.json.JSONObject;

public class AdRecordFactory {

    /**
     * Parses the JSON written by AdRecordConvert. Missing keys fall back to org.json defaults: an
     * empty string, false, NaN for adValue and 0 for ts. Unparseable input returns null, and the
     * state comes from the caller rather than from the JSON.
     */
    public static AdRecord createAdRecord(String str, AdRecord.AdState adState) {
        AdRecord adRecord = new AdRecord();
        try {
            JSONObject object = new JSONObject(str);
            adRecord.setAdShowId(object.optString("adShowId"));
            adRecord.setSecId(object.optString("secId"));
            adRecord.setPrimaryNetwork(object.optString("primaryNetwork"));
            adRecord.setAdUnitId(object.optString("adUnitId"));
            adRecord.setClicked(object.optBoolean("clicked"));
            adRecord.setSecondaryNetwork(object.optString("secondaryNetwork"));
            adRecord.setSecondaryAdUnitId(object.optString("secondaryAdUnitId"));
            adRecord.setAdValue(object.optDouble("adValue"));
            adRecord.setShowTs(object.optLong("ts"));
            adRecord.setState(adState);
        } catch (Exception e) {
           return null;
        }
        return adRecord;
    }

    public static AdRecord createAdRecord(AdUnit unit, AdRecord.AdState adState) {
        AdRecord adRecord = new AdRecord();
        adRecord.setSecId(StatsIdStore.get().getSid());
        adRecord.setPrimaryNetwork(unit.getPlatform().getName());
        adRecord.setAdUnitId(unit.getAdUnitId());
        adRecord.setSecondaryNetwork(unit.getSecondaryNetwork());
        adRecord.setSecondaryAdUnitId(unit.getSecondaryAdUnitId());
        adRecord.setAdValue(unit.getAdValue());                     // 记录填充广告的收益
        // For SHOWN the record also gets an unclicked flag, the current time and a show id from
        // the placement's current position; for any other state these fields and the state stay
        // unset.
        if (adState == AdRecord.AdState.SHOWN) {
            adRecord.setClicked(false);
            adRecord.setShowTs(System.currentTimeMillis());
            adRecord.setState(AdRecord.AdState.FILLED);             // state 代表从填充状态转换
            final String placementId = unit.getPlacementId();
            String position = StatsIdStore.get().getPosition(placementId);
            adRecord.setAdShowId(StatsIdStore.get().getShowId(placementId, position));
        }
        return adRecord;
    }
}

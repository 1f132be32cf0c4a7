/*
 * Moves an AdRecord from filled to shown and serializes it into the two JSON shapes that
 * AdRecordFactory parses back. The filled shape carries fill data only, while the shown shape adds
 * the show id, click flag and timestamp.
 */
package com.minovex.adsdk.algorithm;

import android.util.Log;

import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.StatsIdStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRecordConvert {

    /**
     * Mutates and returns the same record. The show id comes from the current position of the
     * unit's placement, and the click flag is left as it was.
     */
    public static AdRecord convertFilledToShownRecord(AdRecord filledRecord, AdUnit filledAdUnit) {
        final String placementId= filledAdUnit.getPlacementId();
        String position = StatsIdStore.get().getPosition(placementId);
        filledRecord.setAdShowId(StatsIdStore.get().getShowId(placementId, position));
        filledRecord.setSecondaryNetwork(filledAdUnit.getSecondaryNetwork());
        filledRecord.setSecondaryAdUnitId(filledAdUnit.getSecondaryAdUnitId());
        filledRecord.setAdValue(filledAdUnit.getAdValue());
        filledRecord.setShowTs(System.currentTimeMillis());
        filledRecord.setState(AdRecord.AdState.SHOWN);
        return filledRecord;
    }

    public static JSONObject convertToFilledJSON(AdRecord adRecord) {
        JSONObject object = new JSONObject();
        try {
            // In org.json a null string removes the key instead of writing JSON null, so the field
            // reads back as an empty string.
            object.put("secId", adRecord.getSecId());
            object.put("primaryNetwork", adRecord.getPrimaryNetwork());
            object.put("adUnitId", adRecord.getAdUnitId());
            object.put("secondaryNetwork", adRecord.getSecondaryNetwork());
            object.put("secondaryAdUnitId", adRecord.getSecondaryAdUnitId());
            // org.json rejects NaN and infinite doubles; the exception is only logged, so the
            // object comes back without adValue.
            object.put("adValue", adRecord.getAdValue());
        } catch (JSONException e) {
            Log.d("AdShowCache", "toJson: JSONException:" + e.getMessage());
        }
        return object;
    }

    public static JSONObject convertToShownJSON(AdRecord adRecord) {
        JSONObject object = new JSONObject();
        try {
            object.put("adShowId", adRecord.getAdShowId());
            object.put("secId", adRecord.getSecId());
            object.put("primaryNetwork", adRecord.getPrimaryNetwork());
            object.put("adUnitId", adRecord.getAdUnitId());
            object.put("clicked", adRecord.isClicked());
            object.put("secondaryNetwork", adRecord.getSecondaryNetwork());
            object.put("secondaryAdUnitId", adRecord.getSecondaryAdUnitId());
            // A rejected adValue here also skips ts, because the put calls stop at the first
            // exception.
            object.put("adValue", adRecord.getAdValue());
            object.put("ts", adRecord.getShowTs());
        } catch (JSONException e) {
            Log.d("AdShowCache", "toJson: JSONException:" + e.getMessage());
        }
        return object;
    }
}

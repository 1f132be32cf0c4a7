/*
 * Parses a JSON array of price entries into a map from ad unit id to its eCPM. Invalid entries are
 * skipped, and the whole result is rejected when nothing valid remains.
 */
package com.minovex.adsdk.core.config.model;

import android.text.TextUtils;

import com.drarania.abcenter.util.AbCenterUtil;
import com.drarania.abcenter.util.CheckUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPrice {
    private String adUnitId;
    private double ecpm;

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    /**
     * Skips entries with an empty adUnitId or an eCPM of zero or less. A later entry with the same
     * id replaces an earlier one. For example, [{adUnitId:a, ecpm:1.5}, {adUnitId:b}] yields only
     * a→1.5, because b's missing ecpm defaults to 0.
     */
    public static Map<String, AdPrice> getFromJson(JSONArray jsonArray) throws Throwable {
        Map<String, AdPrice> mapPrice = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            String adUnitId = AbCenterUtil.optString(obj, "adUnitId");

            if (TextUtils.isEmpty(adUnitId)) {
                continue;
            }

            double ecpm = obj.optDouble("ecpm", 0);

            if (ecpm <= 0) {
                continue;
            }

            AdPrice adPrice = new AdPrice();
            adPrice.setAdUnitId(adUnitId);
            adPrice.setEcpm(ecpm);

            mapPrice.put(adUnitId, adPrice);
        }

        // Throws when every entry was skipped or the array was empty, so callers never receive an
        // empty map.
        if (CheckUtil.isMapNullOrEmpty(mapPrice)) {
            throw new IllegalArgumentException("price data is null or empty");
        }

        return mapPrice;
    }
}

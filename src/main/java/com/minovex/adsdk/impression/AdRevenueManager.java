package com.minovex.adsdk.impression;

import android.os.Bundle;

import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.Stats;

/**
 * Turns each paid impression into the "ad_impression" event with its revenue as a double "value"
 * and its "currency".
 */
public class AdRevenueManager {
    private static final String TAG = "ADSDK_AdRevenueManager";

    private static class Holder {
        private static final AdRevenueManager singleton = new AdRevenueManager();
    }

    private AdRevenueManager() {
    }

    public static AdRevenueManager get() {
        return Holder.singleton;
    }

    /**
     * A fill earns nothing yet.
     */
    public void onAdFill(String adUnitId) {
    }

    public void onAdImpression(String adUnitId, Bundle adValueData) {
        Bundle bundle = new Bundle();
        // Without value data an impression counts as 0 USD.
        Stats.putValue(bundle, adValueData != null ? adValueData : Bundle.EMPTY);
        bundle.putString("ad_unit_id", adUnitId);
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        if (adUnit != null) {
            bundle.putString("placement_id", adUnit.getPlacementId());
            bundle.putString("ad_type", adUnit.getPlacementAdType().getName());
            bundle.putString("platform", adUnit.getPlatform().getName());
        }
        Stats.sendEvent("ad_impression", bundle);
    }

    /**
     * "ad_value" of a network's bundle: a double from the networks, a String from
     * BaseLoadStrategy's own bundle.
     */
    public static double getAdValue(Bundle adValueData) {
        Object value = adValueData.get("ad_value");
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}

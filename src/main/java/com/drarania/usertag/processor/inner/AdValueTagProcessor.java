package com.drarania.usertag.processor.inner;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarania.usertag.data.AdValueData;
import com.drarania.usertag.data.tag.AdValueTag;
import com.drarania.usertag.util.SpUtils;
import com.drarania.usertag.util.UserTagLog;

/**
 * Keeps the ad value data: the average impression eCPM (behind the ad value tag) under the ad
 * value key, and the last interstitial fill eCPM (the dynamic ad value) under the inter eCPM key.
 * Each host sets its own keys before the SDK's init.
 */
public class AdValueTagProcessor {

    private static final String TAG = "AdValueTagProcessor";

    private static volatile String sAdValueTagKey = "sp_key_ad_value_tag";
    private static volatile String sAdInterEcpmKey = "sp_key_ad_inter_ecpm";

    public static void setAdValueTagKey(String key) {
        sAdValueTagKey = key;
    }

    public static void setAdInterEcpmKey(String key) {
        sAdInterEcpmKey = key;
    }

    public static synchronized void onImpression(Context context, String network, double ecpm) {
        SharedPreferences sp = SpUtils.get(context);
        String countKey = sAdValueTagKey + "_count";
        int count = sp.getInt(countKey, 0);
        double average = Double.parseDouble(sp.getString(sAdValueTagKey, "0"));
        double newAverage = (average * count + ecpm) / (count + 1);
        sp.edit().putInt(countKey, count + 1).putString(sAdValueTagKey, String.valueOf(newAverage)).apply();
        UserTagLog.i(TAG, "impression " + network + " ecpm=" + ecpm + " average=" + newAverage);
    }

    public static void onInterstitialFill(Context context, double ecpm) {
        SpUtils.get(context).edit().putString(sAdInterEcpmKey, String.valueOf(ecpm)).apply();
        UserTagLog.i(TAG, "interstitial fill ecpm=" + ecpm);
    }

    public static AdValueData getAdValueData(Context context) {
        SharedPreferences sp = SpUtils.get(context);
        int count = sp.getInt(sAdValueTagKey + "_count", 0);
        double average = Double.parseDouble(sp.getString(sAdValueTagKey, "0"));
        return new AdValueData(AdValueTag.of(count, average), average);
    }

    public static double getDynamicAdValue(Context context) {
        return Double.parseDouble(SpUtils.get(context).getString(sAdInterEcpmKey, "0"));
    }
}

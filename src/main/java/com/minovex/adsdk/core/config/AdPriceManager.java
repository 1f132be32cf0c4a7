/*
 * Singleton that fetches per-ad-unit prices for all waterfall ad units and writes them into AdUnit
 * eCPM values. getRemoteAdPrice skips algorithm-type configs and empty waterfalls. Otherwise it
 * loads prices on a worker thread and swaps them into the shared map on the UI thread.
 * updateAdEcpm later copies matching prices onto the given units.
 */
package com.minovex.adsdk.core.config;

import android.text.TextUtils;

import com.drarania.abcenter.util.CheckUtil;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.ConfigTypeUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.model.AdPrice;
import com.minovex.adsdk.core.config.remote.AdPriceLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AdPriceManager {
    private final String TAG = "ADSDK_AdPriceManager";
    /**
     * Keyed by ad unit id. The map is replaced as a whole after each successful load.
     */
    private final Map<String, AdPrice> mAdPriceDataMap = new HashMap<>();
    private AdInitParameter mInitParameter;

    private static class Holder {
        private static final AdPriceManager singleton = new AdPriceManager();
    }

    private AdPriceManager() {
    }

    public static AdPriceManager get() {
        return Holder.singleton;
    }

    public void init(AdInitParameter initParameter) {
        mInitParameter = initParameter;
    }

    public void getRemoteAdPrice(final AdPriceResultListener adPriceResultListener) {
        // Algorithm-type configs never request prices, and the listener is not called.
        if (ConfigTypeUtils.isAlgorithmType()) {
            LogUtil.i(TAG, "isAlgorithmThm, not request priceAPI");
            return;
        }

        // A null string, meaning no waterfall units, also counts as empty here.
        String waterfallAdUnitsStr = getWaterfallAdUnitsString();
        if (TextUtils.isEmpty(waterfallAdUnitsStr)) {
            LogUtil.i(TAG, "no waterfallAdUnit，not request priceAPI");
            return;
        }

        ThreadUtils.runOnSingleThread(() -> {
            try {
                final Map<String, AdPrice> adPriceDataMap = new AdPriceLoader(mInitParameter).requestConfig(waterfallAdUnitsStr);
                ThreadUtils.runOnUiThread(() -> {
                    // Clear then putAll both run in one UI-thread task, so units missing from the
                    // new response lose their old price.
                    mAdPriceDataMap.clear();
                    mAdPriceDataMap.putAll(adPriceDataMap);
                    LogUtil.i(TAG, "getRemoteAdPrice success: " + mAdPriceDataMap);
                });
            } catch (Throwable throwable) {
                // Only failures reach the listener, because the interface has no success callback.
                LogUtil.i(TAG, "getRemoteAdPrice fail: " + throwable);
                if (adPriceResultListener != null) {
                    adPriceResultListener.onFail(throwable);
                }
            }
        });
    }

    private String getWaterfallAdUnitsString() {
        List<AdUnit> adUnitList = DataRepository.get().getAllWaterfallAdUnits();
        if (CheckUtil.isListNullOrEmpty(adUnitList)) {
            return null;
        }

        // Ad unit ids are serialised as a JSON array string. For example, units "a" and "b" give
        // ["a","b"].
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < adUnitList.size(); i++) {
            jsonArray.put(adUnitList.get(i).getAdUnitId());
        }

        return jsonArray.toString();
    }

    public void updateAdEcpm(List<AdUnit> adUnitList) {
        if (CheckUtil.isListNullOrEmpty(adUnitList)) {
            LogUtil.i(TAG, "adUnitList is null or empty, just return");
            return;
        }

        // Until a load succeeds the map is empty, so units keep their existing eCPM.
        if (CheckUtil.isMapNullOrEmpty(mAdPriceDataMap)) {
            LogUtil.i(TAG, "adPriceDataMap is null or empty, just return");
            return;
        }

        for (AdUnit adUnit : adUnitList) {
            AdPrice adPrice = mAdPriceDataMap.get(adUnit.getAdUnitId());
            // Units without a returned price are left unchanged.
            if (adPrice != null) {
                adUnit.setEcpm(adPrice.getEcpm());
            }
        }
    }

    public interface AdPriceResultListener {
        void onFail(Throwable throwable);
    }
}

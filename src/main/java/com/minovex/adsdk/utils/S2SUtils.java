package com.minovex.adsdk.utils;

import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.S2SBidderNetworkInfo;

import org.json.JSONArray;

/**
 * Puts a unit's server-to-server bidders into its load request.
 */
public class S2SUtils {
    private static final String TAG = "ADSDK_S2SUtils";

    public static final String EXTRA_S2S_BIDDERS = "s2sBidders";

    /**
     * As a JSON array string, one object per bidder.
     */
    public static void addS2SParams(RequestAd requestAd, AdUnit adUnit) {
        JSONArray bidders = new JSONArray();
        for (S2SBidderNetworkInfo info : adUnit.getS2SBidderNetWorkInfos()) {
            bidders.put(info.toJSONObject());
        }
        requestAd.putExtra(EXTRA_S2S_BIDDERS, bidders.toString());
    }
}

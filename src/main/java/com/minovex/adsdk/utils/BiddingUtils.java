package com.minovex.adsdk.utils;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.core.AdUnit;

/**
 * How a unit is bought, read from its config idType.
 */
public class BiddingUtils {
    private static final String TAG = "ADSDK_BiddingUtils";

    public static final String ID_TYPE_BIDDING = "bidding";

    /**
     * Units of idType "bidding" bid before they load. Native units never bid: the native strategy
     * sends no bidding requests.
     */
    public static boolean isRemoteBiddingNetwork(AdUnit adUnit) {
        return ID_TYPE_BIDDING.equalsIgnoreCase(adUnit.getIdType()) && adUnit.getAdType() != AdType.NATIVE;
    }

    /**
     * Units with server-to-server bidders carry them in the load request.
     */
    public static boolean isS2SNetWork(AdUnit adUnit) {
        return adUnit.getS2SBidderNetWorkInfos() != null && !adUnit.getS2SBidderNetWorkInfos().isEmpty();
    }
}

/*
 * Names the kinds of ad group and decides which kind an AdUnit belongs to from its platform and
 * bidding status.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.utils.BiddingUtils;

import java.util.HashMap;
import java.util.Map;

public enum AdGroupType {

    WATERFALL("waterfall"),
    BIDDING("bidding"),
    MAX("max"),
    MSP("msp"),
    LEARNINGS("learnings");

    /**
     * Filled by the static block below; static initializers run in source order, so this map
     * exists before the loop writes to it.
     */
    private static Map<String, AdGroupType> nameMap = new HashMap<>();

    public String name;

    AdGroupType(String name) {
        this.name = name;
    }


    public String getName() {
        return this.name;
    }

    static {
        for (AdGroupType type : AdGroupType.values()) {
            nameMap.put(type.name, type);
        }
    }



    public static AdGroupType getAdGroupType(AdUnit adUnit) {
        // Platform checks come first, so APPLOVINMAX, MSP and LEARNINGS units map to their own
        // types even if BiddingUtils would flag them; any other unit is BIDDING when flagged,
        // otherwise WATERFALL.
        Platform platform = adUnit.getPlatform();
        if(platform == Platform.APPLOVINMAX){
            return MAX;
        }
        if(platform == Platform.MSP){
            return MSP;
        }
        if(platform == Platform.LEARNINGS){
            return LEARNINGS;
        }
        if (BiddingUtils.isRemoteBiddingNetwork(adUnit)) {
           return BIDDING;
        }
           return WATERFALL;
    }



}

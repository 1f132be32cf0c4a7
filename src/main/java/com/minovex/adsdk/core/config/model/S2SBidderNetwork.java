/*
 * Holds one server-to-server bidder network entry, with an ad unit id, an app id and a network
 * name, built from a JSON object.
 */
package com.minovex.adsdk.core.config.model;

import com.drarania.abcenter.util.AbCenterUtil;

import org.json.JSONObject;

public class S2SBidderNetwork {
    //接入网络广告单元 id，从 JSON 的 placementId 读取
    private String adUnitId;

    //接入网络应用 id
    private String appId;

    //接入网络标识
    private String networkName;

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAppId() {
        return appId;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * Returns null when object is null or when any of the three reads throws. Otherwise all three
     * fields are set from their JSON keys, taking whatever AbCenterUtil.optString returns for an
     * absent key.
     */
    public static S2SBidderNetwork getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            S2SBidderNetwork bidderNetwork = new S2SBidderNetwork();
            bidderNetwork.setAdUnitId(AbCenterUtil.optString(object, "placementId"));
            bidderNetwork.setAppId(AbCenterUtil.optString(object, "appId"));
            bidderNetwork.setNetworkName(AbCenterUtil.optString(object, "networkName"));
            return bidderNetwork;
        } catch (Throwable e) {
        }
        return null;
    }
}

package com.minovex.adsdk.core.config.model;

import com.drarania.abcenter.util.AbCenterUtil;

import org.json.JSONObject;

/**
 * A network attached to a unit's request (e.g. APS ids). JSON: {"networkName","appId","placementId"};
 * placementId is the network's own ad unit id.
 */
public class AttachNetwork {
    private String networkName;
    private String appId;
    private String placementId;

    public String getNetworkName() {
        return networkName;
    }

    public String getAppId() {
        return appId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public static AttachNetwork getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        AttachNetwork network = new AttachNetwork();
        network.networkName = AbCenterUtil.optString(object, "networkName");
        network.appId = AbCenterUtil.optString(object, "appId");
        network.placementId = AbCenterUtil.optString(object, "placementId");
        return network;
    }
}

/*
 * Immutable description of one server-to-server bidder network attached to an ad unit. It is built
 * either directly or from an S2SBidderNetwork config entry, and can be serialised to a JSONObject
 * with the four fields under fixed keys.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.core.config.model.S2SBidderNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class S2SBidderNetworkInfo {
    private final String adUnitId;
    private final String appId;
    private final Platform platform;
    private final String placementId;

    public S2SBidderNetworkInfo(String adUnitId, String appId, Platform platform, String placementId) {
        this.adUnitId = adUnitId;
        this.appId = appId;
        this.platform = platform;
        this.placementId = placementId;
    }

    public String getAppId() {
        return appId;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * The adUnitId argument becomes the owning unit id, while the network's own ad unit id is
     * stored as placementId. The network name is mapped through Platform.fromStr.
     */
    public static S2SBidderNetworkInfo toBidderNetworkInfo(String adUnitId, S2SBidderNetwork s2SBidderNetwork) {
        return new S2SBidderNetworkInfo(adUnitId, s2SBidderNetwork.getAppId(), Platform.fromStr(s2SBidderNetwork.getNetworkName()), s2SBidderNetwork.getAdUnitId());
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        // Android's JSONObject.put drops the key when the value is null, so null fields are absent
        // rather than written as null. platform must be non-null because its name field is read.
        try {
            obj.put("adUnitId", adUnitId);
            obj.put("appId", appId);
            obj.put("platform", platform.name);
            obj.put("placementId", placementId);
        } catch (JSONException ignore) {
        }
        return obj;
    }
}

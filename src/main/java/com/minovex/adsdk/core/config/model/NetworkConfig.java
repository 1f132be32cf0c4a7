/*
 * Reads one ad network's request network name and app id from JSON. getFromJson returns null for a
 * null object and otherwise fills both strings through AbCenterUtil.optString, without checking
 * either value.
 */
package com.minovex.adsdk.core.config.model;

import com.drarania.abcenter.util.AbCenterUtil;

import org.json.JSONObject;

/**
 * An ad network's app settings. JSON: {"requestNetwork","appId"}.
 */
public class NetworkConfig {
    private String requestNetwork;
    private String appId;

    public String getRequestNetwork() {
        return requestNetwork;
    }

    public String getAppId() {
        return appId;
    }

    public static NetworkConfig getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        NetworkConfig config = new NetworkConfig();
        config.requestNetwork = AbCenterUtil.optString(object, "requestNetwork");
        config.appId = AbCenterUtil.optString(object, "appId");
        return config;
    }
}

package com.minovex.adsdk.core.config.model;

import org.json.JSONObject;

/**
 * An entry of a strategy list; nothing reads its fields.
 */
public class Strategy {

    public static Strategy getFromJson(JSONObject object) {
        return object == null ? null : new Strategy();
    }
}

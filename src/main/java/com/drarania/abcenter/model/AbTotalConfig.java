package com.drarania.abcenter.model;

import com.drarania.abcenter.model.v6.AbConfigV6;

import org.json.JSONObject;

/**
 * {"versionCode": n, "abTestParams": {...}}: the form of the default asset, the stored copy and
 * the remote reply's data.
 */
public class AbTotalConfig {
    private static final String TAG = "AbCenter_AbTotalConfig";

    private long mVersionCode;
    private AbConfigV6 mAbConfigV6;
    private String mJson;

    public long getVersionCode() {
        return mVersionCode;
    }

    public AbConfigV6 getAbConfigV6() {
        return mAbConfigV6;
    }

    /**
     * The JSON it was read from, for saving.
     */
    public String toJson() {
        return mJson;
    }

    /**
     * Throws on JSON that is no object.
     */
    public static AbTotalConfig getFromJson(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        AbTotalConfig config = new AbTotalConfig();
        config.mVersionCode = object.optLong("versionCode");
        config.mAbConfigV6 = AbConfigV6.getFromJson(object.optJSONObject("abTestParams"));
        config.mJson = json;
        return config;
    }
}

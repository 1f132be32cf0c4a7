/*
 * Parses the algorithm server's answer for one placement into a plan id and a Plan. getFromJson
 * reads the id through AbCenterUtil.optString and hands the nested "plan" object to
 * Plan.getFromJson, so a missing or non-object "plan" leaves the plan null.
 */
package com.minovex.adsdk.core.config.model;

import com.drarania.abcenter.util.AbCenterUtil;

import org.json.JSONObject;

/**
 * A placement's plan as the algorithm server picks it. JSON: {"planId","plan":{Plan}}.
 */
public class AlgorithmPlacement {
    private String planId;
    private Plan plan;

    public String getPlanId() {
        return planId;
    }

    public Plan getPlan() {
        return plan;
    }

    public static AlgorithmPlacement getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        AlgorithmPlacement placement = new AlgorithmPlacement();
        placement.planId = AbCenterUtil.optString(object, "planId");
        placement.plan = Plan.getFromJson(object.optJSONObject("plan"));
        return placement;
    }
}

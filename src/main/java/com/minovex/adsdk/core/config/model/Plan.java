package com.minovex.adsdk.core.config.model;

import com.drarania.abcenter.util.AbCenterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One placement's plan: its units and, for banners, the refresh interval.
 * JSON: {"planId","placementName","placementType","optionAdUnits":[...],
 * "refreshSeconds":30,"overrideRefreshSeconds":{"network":seconds}}.
 */
public class Plan {
    private String planId;
    private String placementName;
    private String placementType;
    private List<OptionAdUnit> optionAdUnits;
    private int refreshSeconds;
    private final Map<String, Integer> overrideRefreshSeconds = new HashMap<>();

    public String getPlanId() {
        return planId;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getPlacementType() {
        return placementType;
    }

    public List<OptionAdUnit> getOptionAdUnits() {
        return optionAdUnits;
    }

    /**
     * Banner refresh interval in seconds, 0 when the plan sets none.
     */
    public int getRefreshSeconds() {
        return refreshSeconds;
    }

    /**
     * Refresh interval for ads of one network (case-insensitive), 0 when none is set.
     */
    public int getOverrideRefreshSeconds(String network) {
        Integer seconds = overrideRefreshSeconds.get(network.toLowerCase(Locale.US));
        return seconds == null ? 0 : seconds;
    }

    /**
     * Null for a null object. A missing planId is "", which matches no default plan id.
     */
    public static Plan getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        Plan plan = new Plan();
        plan.planId = AbCenterUtil.optString(object, "planId");
        plan.placementName = AbCenterUtil.optString(object, "placementName");
        plan.placementType = AbCenterUtil.optString(object, "placementType");
        JSONArray units = object.optJSONArray("optionAdUnits");
        if (units != null) {
            plan.optionAdUnits = new ArrayList<>();
            for (int i = 0; i < units.length(); i++) {
                plan.optionAdUnits.add(OptionAdUnit.getFromJson(units.optJSONObject(i)));
            }
        }
        plan.refreshSeconds = object.optInt("refreshSeconds");
        JSONObject overrides = object.optJSONObject("overrideRefreshSeconds");
        if (overrides != null) {
            Iterator<String> keys = overrides.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                plan.overrideRefreshSeconds.put(key.toLowerCase(Locale.US), overrides.optInt(key));
            }
        }
        return plan;
    }
}

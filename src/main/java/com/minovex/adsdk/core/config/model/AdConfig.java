/*
 * Holds the top-level ad configuration and builds it from a JSON string. The configuration has an
 * A/B section, a version code, plans, network configs, a network name mapping and a
 * placement-to-plan map. getFromJson delegates each section to a static helper or to the model
 * type's own parser. Missing sections become null lists or empty maps rather than errors, so
 * callers are expected to run the result through the config checker. toJson serializes the object
 * with Gson.
 */
package com.minovex.adsdk.core.config.model;

import android.text.TextUtils;

import com.drarania.abcenter.model.v6.AbConfigV6;
import com.drarania.abcenter.util.AbCenterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfig {
    private AbConfigV6 abTestParams;
    private long versionCode;
    private List<Plan> planList;
    private List<NetworkConfig> networkConfig;
    /**
     * Keys and values are stored lowercased by the parser.
     */
    private Map<String, String> networkMapping;
    /**
     * Maps a placement name to the planId of its default plan. The checker requires every value to
     * match a plan's planId.
     */
    private Map<String, String> placementDefaultConf;

    public void setAbTestParams(AbConfigV6 abTestParams) {
        this.abTestParams = abTestParams;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public void setPlanList(List<Plan> planList) {
        this.planList = planList;
    }

    public void setNetworkConfig(List<NetworkConfig> networkConfig) {
        this.networkConfig = networkConfig;
    }

    public void setNetworkMapping(Map<String, String> networkMapping) {
        this.networkMapping = networkMapping;
    }

    public void setPlacementDefaultConf(Map<String, String> placementDefaultConf) {
        this.placementDefaultConf = placementDefaultConf;
    }

    public AbConfigV6 getAbTestParams() {
        return abTestParams;
    }

    public List<NetworkConfig> getNetworkConfigList() {
        return networkConfig;
    }

    public Map<String, String> getNetworkMapping() {
        return networkMapping;
    }

    public long getVersionCode() {
        return this.versionCode;
    }

    public List<Plan> getPlanList() {
        return this.planList;
    }

    public Map<String, String> getPlacementDefaultConf() {
        return placementDefaultConf;
    }

    /**
     * Gson uses field names as JSON keys, and these match the top-level keys getFromJson reads.
     */
    public String toJson() {
        return AbCenterUtil.getGson().toJson(this);
    }

    /**
     * Returns null for an empty or null string, and for any Throwable raised while parsing,
     * including malformed JSON. A partially built config is never returned.
     */
    public static AdConfig getFromJson(String configJsonStr) {
        try {
            if (TextUtils.isEmpty(configJsonStr)) {
                return null;
            }
            JSONObject resultJsonObject = new JSONObject(configJsonStr);
            AdConfig adConfig = new AdConfig();
            // optLong yields 0 when versionCode is absent or not numeric.
            adConfig.setVersionCode(resultJsonObject.optLong("versionCode"));

            AbConfigV6 abConfigV6 = AbConfigV6.getFromJson(resultJsonObject.optJSONObject("abTestParams"));
            adConfig.setAbTestParams(abConfigV6);
            // A missing planList or networkConfig array leaves that field null; an empty array
            // gives an empty list. The checker rejects both.
            adConfig.setPlanList(getPlanListFromJson(resultJsonObject.optJSONArray("planList")));
            adConfig.setNetworkConfig(getNetworkConfigListFromJson(resultJsonObject.optJSONArray("networkConfig")));
            adConfig.setNetworkMapping(getNetworkConfigMappingFromJson(resultJsonObject.optJSONObject("networkMapping")));
            // A missing object here gives an empty map, not null.
            adConfig.setPlacementDefaultConf(getPlacementDefaultConfFromJson(resultJsonObject.optJSONObject("placementDefaultConf")));
            return adConfig;
        } catch (Throwable e) {
            return null;
        }
    }

    private static List<Strategy> getStrategyListFromJson(JSONArray strategys) {
        if (strategys == null) return null;
        List<Strategy> strategyList = new ArrayList<>();
        for (int i = 0; i < strategys.length(); i++) {
            strategyList.add(Strategy.getFromJson(strategys.optJSONObject(i)));
        }
        return strategyList;
    }

    /**
     * Each array slot is passed to Plan.getFromJson in order, so the list has one entry per
     * element of the array.
     */
    public static List<Plan> getPlanListFromJson(JSONArray plans) {
        if (plans == null) return null;
        List<Plan> planList = new ArrayList<>();
        for (int i = 0; i < plans.length(); i++) {
            planList.add(Plan.getFromJson(plans.optJSONObject(i)));
        }
        return planList;
    }

    public static List<NetworkConfig> getNetworkConfigListFromJson(JSONArray networkConfig) {
        if (networkConfig == null) return null;
        List<NetworkConfig> networkConfigList = new ArrayList<>();
        for (int i = 0; i < networkConfig.length(); i++) {
            networkConfigList.add(NetworkConfig.getFromJson(networkConfig.optJSONObject(i)));
        }
        return networkConfigList;
    }

    /**
     * When mappingObject is null, keys() throws and the catch returns the empty map. An error
     * partway through keeps the entries already added.
     */
    public static Map<String, String> getNetworkConfigMappingFromJson(JSONObject mappingObject) {
        Map<String,String> mappingMap = new HashMap<>();
        try {
            Iterator<String> its = mappingObject.keys();
            while (its.hasNext()) {
                String key = its.next();
                String value = mappingObject.optString(key);
                // Lowercasing both sides means keys differing only in case overwrite one another.
                // For example, NetA:X and neta:y leave a single entry, neta mapped to x or y.
                mappingMap.put(key.toLowerCase(), value.toLowerCase());
            }
        } catch (Throwable ignored) {}
        return mappingMap;
    }

    /**
     * Same null handling as the mapping parser. Keys and values keep their original case, and
     * optString turns non-string values into their string form.
     */
    public static Map<String, String> getPlacementDefaultConfFromJson(JSONObject placementObject) {
        Map<String,String> placementMap = new HashMap<>();
        try {
            Iterator<String> its = placementObject.keys();
            while (its.hasNext()) {
                String key = its.next();
                String value = placementObject.optString(key);
                placementMap.put(key, value);
            }
        }  catch (Throwable ignored) {}

        return placementMap;
    }

}

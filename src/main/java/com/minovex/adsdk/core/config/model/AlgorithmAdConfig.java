/*
 * Parses a JSON config string into an AlgorithmAdConfig with an AB test tag, placements, network
 * configs and a network name mapping. The same parse also hands the whole JSON object to the
 * shared AlgorithmControl instance. Network configs and the mapping come from AdConfig helpers,
 * while placements are parsed here one element at a time through AlgorithmPlacement.
 */
package com.minovex.adsdk.core.config.model;

import android.text.TextUtils;

import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.adsdk.algorithm.AlgorithmControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlgorithmAdConfig {
    //广告 AB Test 标签
    private String adAbTestTag;
    //Ad Placement Configurations
    private List<AlgorithmPlacement> placements;
    //广告网络配置
    private List<NetworkConfig> networkConfig;
    // 网络名称映射
    private Map<String, String> networkMapping;

    public String getAdAbTestTag() {
        return adAbTestTag;
    }

    public void setAdAbTestTag(String adAbTestTag) {
        this.adAbTestTag = adAbTestTag;
    }

    public List<AlgorithmPlacement> getPlacements() {
        return placements;
    }

    public void setPlacements(List<AlgorithmPlacement> placements) {
        this.placements = placements;
    }

    public List<NetworkConfig> getNetworkConfig() {
        return networkConfig;
    }

    public Map<String, String> getNetworkMapping() {
        return networkMapping;
    }

    public void setNetworkConfig(List<NetworkConfig> networkConfig) {
        this.networkConfig = networkConfig;
    }

    public void setNetworkMapping(Map<String, String> networkMapping) {
        this.networkMapping = networkMapping;
    }

    /**
     * Returns null for a null or empty string and for any Throwable thrown while parsing. Callers
     * therefore get a config only when every step, including the AlgorithmControl call, finishes.
     */
    public static AlgorithmAdConfig getFromJson(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject object = new JSONObject(json);
            AlgorithmAdConfig adConfig = new AlgorithmAdConfig();
            adConfig.setAdAbTestTag(AbCenterUtil.optString(object, "adAbTestTag"));
            adConfig.setNetworkConfig(AdConfig.getNetworkConfigListFromJson(object.optJSONArray("networkConfig")));
            adConfig.setPlacements(getPlacementListFromJson(object.optJSONArray("placements")));
            adConfig.setNetworkMapping(AdConfig.getNetworkConfigMappingFromJson(object.optJSONObject("networkMapping")));

            // 根据配置初始化算法控制
            AlgorithmControl.get().createByJson(object);

            return adConfig;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * A missing "placements" array gives null, not an empty list. An element that is not a JSON
     * object is passed to AlgorithmPlacement.getFromJson as null, so list positions stay aligned
     * with the array.
     */
    private static List<AlgorithmPlacement> getPlacementListFromJson(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<AlgorithmPlacement> placementList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            placementList.add(AlgorithmPlacement.getFromJson(object));
        }
        return placementList;
    }


}

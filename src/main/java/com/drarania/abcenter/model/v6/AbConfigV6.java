/*
 * Parses the abTestParams JSON object into a list of strategies, each with bucket-ranged groups,
 * and a list of flow domain trees. getFromJson walks both arrays, hands each strategy to
 * Strategy.getFromJson and each domain to AbFlowDomainTree.getFromJson. Group params go through
 * toMap and toValue, which turn nested JSON into plain maps, lists and scalars. The SerializedName
 * annotations give the same JSON key names that the hand parser reads. A non-object entry in
 * either array makes getJSONObject throw, and the whole parse fails.
 */
package com.drarania.abcenter.model.v6;

import com.drarania.abcenter.util.AbCenterUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The abTestParams object: strategies (v6_strategy) and the flow domains (flow_domain) they are
 * gated by.
 */
public class AbConfigV6 {
    @SerializedName("v6_strategy")
    private List<Strategy> strategyList;
    @SerializedName("flow_domain")
    private List<AbFlowDomainTree> flowDomainList;

    public List<Strategy> getStrategyList() {
        return strategyList;
    }

    public List<AbFlowDomainTree> getFlowDomainList() {
        return flowDomainList;
    }

    /**
     * Null for a null object; a missing list stays null.
     */
    public static AbConfigV6 getFromJson(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        AbConfigV6 config = new AbConfigV6();
        // optJSONArray gives null for a missing key or a non-array value, so strategyList stays
        // null in that case, while an empty array gives an empty list.
        JSONArray strategies = object.optJSONArray("v6_strategy");
        if (strategies != null) {
            config.strategyList = new ArrayList<>();
            for (int i = 0; i < strategies.length(); i++) {
                // getJSONObject throws JSONException if entry i is not an object, which aborts the
                // whole config parse.
                config.strategyList.add(Strategy.getFromJson(strategies.getJSONObject(i)));
            }
        }
        JSONArray domains = object.optJSONArray("flow_domain");
        if (domains != null) {
            config.flowDomainList = new ArrayList<>();
            for (int i = 0; i < domains.length(); i++) {
                config.flowDomainList.add(AbFlowDomainTree.getFromJson(domains.getJSONObject(i)));
            }
        }
        return config;
    }

    /**
     * One experiment or published strategy. It applies only to users whose value of the flow
     * domain domain_id is domain_tag_value (no domain_id: all users), and, when group_id is set,
     * only to that group id.
     */
    public static class Strategy {
        private String id;
        private AbResult.AbResultType type;
        @SerializedName("domain_id")
        private String domainId;
        @SerializedName("domain_tag_value")
        private String domainTagValue;
        @SerializedName("group_id")
        private String groupId;
        private List<Group> groups;

        public String getId() {
            return id;
        }

        public AbResult.AbResultType getType() {
            return type;
        }

        public String getDomainId() {
            return domainId;
        }

        public String getDomainTagValue() {
            return domainTagValue;
        }

        public String getGroupId() {
            return groupId;
        }

        public List<Group> getGroups() {
            return groups;
        }

        static Strategy getFromJson(JSONObject object) throws JSONException {
            Strategy strategy = new Strategy();
            strategy.id = AbCenterUtil.optString(object, "id");
            // Any type other than exactly "strategy", including a missing one, is read as EXP; for
            // example "Strategy" with a capital S becomes EXP.
            strategy.type = "strategy".equals(AbCenterUtil.optString(object, "type"))
                    ? AbResult.AbResultType.STRATEGY : AbResult.AbResultType.EXP;
            // optString turns a missing or JSON-null field into "", so an absent domain_id or
            // group_id is the empty string here, not null.
            strategy.domainId = AbCenterUtil.optString(object, "domain_id");
            strategy.domainTagValue = AbCenterUtil.optString(object, "domain_tag_value");
            strategy.groupId = AbCenterUtil.optString(object, "group_id");
            // Unlike the top-level lists, groups is always a list: a missing groups array leaves
            // it empty.
            strategy.groups = new ArrayList<>();
            JSONArray groups = object.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONObject groupObject = groups.getJSONObject(i);
                Group group = new Group();
                group.tag = AbCenterUtil.optString(groupObject, "tag");
                // optInt yields 0 for a missing or non-numeric start or end, so a group lacking
                // both covers only bucket 0.
                group.start = groupObject.optInt("start");
                group.end = groupObject.optInt("end");
                // toMap returns an empty map for missing params, so getParams is never null for a
                // parsed group.
                group.params = toMap(groupObject.optJSONObject("params"));
                strategy.groups.add(group);
            }
            return strategy;
        }
    }

    /**
     * One group of a strategy: users whose bucket is in start..end (inclusive) get its params.
     */
    public static class Group {
        private String tag;
        private int start;
        private int end;
        private Map<String, Object> params;

        public String getTag() {
            return tag;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }

    // Plain Java values only: numbers stay as parsed (an integer plan id stays Integer), JSON
    // objects and arrays become maps and lists.
    private static Map<String, Object> toMap(JSONObject object) {
        // LinkedHashMap keeps the keys in the order JSONObject.keys() yields them.
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the raw value, which toValue converts recursively; a nested
            // {"a":{"b":1}} becomes a map holding a map.
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null so callers see a plain null; strings, booleans and
        // numbers pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}

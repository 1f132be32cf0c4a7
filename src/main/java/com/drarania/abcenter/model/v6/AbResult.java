/*
 * Holds one computed AB outcome in two insertion-ordered maps: one from parameter key to
 * AbResultData and one from flow domain tag to its value. Both maps are final and returned live by
 * their getters, so callers fill them through those getters.
 */
package com.drarania.abcenter.model.v6;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One user's AB result: param key -> value (with its group tag) and flow domain tag -> value.
 */
public class AbResult {
    private final Map<String, AbResultData> mAllDataMap = new LinkedHashMap<>();
    private final Map<String, String> mFlowDomainData = new LinkedHashMap<>();

    public Map<String, AbResultData> getAllDataMap() {
        return mAllDataMap;
    }

    public Map<String, String> getFlowDomainData() {
        return mFlowDomainData;
    }

    /**
     * Distinct group tags of all entries, comma-joined.
     */
    public String getAllTag() {
        // A LinkedHashSet drops repeated tags and keeps first-seen order; entries tagged g1, g2,
        // g1 give "g1,g2".
        Set<String> tags = new LinkedHashSet<>();
        for (AbResultData data : mAllDataMap.values()) {
            tags.add(data.getTag());
        }
        // With no entries this returns the empty string, and a null tag is joined as the text
        // null.
        return String.join(",", tags);
    }

    public enum AbResultType {
        EXP, STRATEGY
    }

    public static class AbResultData {
        private final Object mValue;
        private final AbResultType mType;
        private final String mTag;
        private final Map<String, Object> mExtraInfo;

        public AbResultData(Object value, AbResultType type, String tag, Map<String, Object> extraInfo) {
            mValue = value;
            mType = type;
            mTag = tag;
            mExtraInfo = extraInfo;
        }

        public Object getValue() {
            return mValue;
        }

        public AbResultType getType() {
            return mType;
        }

        public String getTag() {
            return mTag;
        }

        public Map<String, Object> getExtraInfo() {
            return mExtraInfo;
        }
    }
}

/*
 * Synchronised singleton store for the current AbResult plus two ordered maps: server tags set by
 * the caller and the first dyeing time of each tag. Value getters build new maps or single values
 * from mAbResult under the lock. Until init hands over prefs, save does nothing and all state
 * lives in memory. init merges stored entries under the in-memory ones and writes back the union.
 */
package com.minovex.abtest.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarania.abcenter.model.v6.AbResult;
import com.drarania.abcenter.util.AbCenterUtil;
import com.google.gson.reflect.TypeToken;
import com.minovex.abtest.AbTestManager;
import com.minovex.abtest.util.AbTestLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the current AB result, the server tags and the dyeing times. Works before init (empty
 * result, nothing persisted); from init on, server tags and dyeing times are kept in prefs
 * "ab_test".
 */
public class AbDataManager {
    /**
     * Shared with AbTestManager's prefs for the group id, country and account id.
     */
    public static final String PREFS_NAME = "ab_test";
    private static final String KEY_SERVER_TAGS = "server_tags";
    private static final String KEY_DYEING_TIMES = "dyeing_times";

    /**
     * Starts empty, so getters before init return empty maps and nulls; setAbResult replaces it
     * whole.
     */
    private AbResult mAbResult = new AbResult();
    /**
     * Insertion ordered, so the saved JSON keeps the order in which tags were added.
     */
    private final Map<String, Object> mServerTagMap = new LinkedHashMap<>();
    private final Map<String, String> mDyeingTimeMap = new LinkedHashMap<>();
    /**
     * Null until init; save checks it.
     */
    private SharedPreferences mPrefs;

    private AbDataManager() {
    }

    public static AbDataManager get() {
        return Holder.instance;
    }

    /**
     * Loads what earlier runs stored; values set before init win.
     */
    public synchronized void init(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys read as "{}", which gives empty maps.
        Map<String, Object> serverTags = AbCenterUtil.getGson().fromJson(mPrefs.getString(KEY_SERVER_TAGS, "{}"),
                TypeToken.getParameterized(Map.class, String.class, Object.class).getType());
        Map<String, String> dyeingTimes = AbCenterUtil.getGson().fromJson(mPrefs.getString(KEY_DYEING_TIMES, "{}"),
                TypeToken.getParameterized(Map.class, String.class, String.class).getType());
        // putIfAbsent keeps values set before init. Example: a tag dyed in memory at time 200
        // keeps 200 even if prefs hold 100 from an earlier run.
        for (Map.Entry<String, Object> entry : serverTags.entrySet()) {
            mServerTagMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : dyeingTimes.entrySet()) {
            mDyeingTimeMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
        // Writes back the merged maps so entries set before init are persisted.
        save();
    }

    /**
     * Keys in filterGroupKeyList are dropped: Unity never sees them and no tag is taken from them.
     */
    public synchronized void setAbResult(AbResult abResult, List<String> filterGroupKeyList) {
        if (filterGroupKeyList != null) {
            // Removes keys from the passed result's own map, so the caller's AbResult loses them
            // too. A null list keeps all keys.
            abResult.getAllDataMap().keySet().removeAll(filterGroupKeyList);
        }
        mAbResult = abResult;
    }

    public synchronized String getTagByKey(String key, AbResult.AbResultType type) {
        AbResult.AbResultData data = mAbResult.getAllDataMap().get(key);
        // Null when the key is absent or its entry is of another type.
        return data != null && data.getType() == type ? data.getTag() : null;
    }

    public synchronized Object getValue(String key) {
        AbResult.AbResultData data = mAbResult.getAllDataMap().get(key);
        return data == null ? null : data.getValue();
    }

    public synchronized Map<String, Object> getAllExperiments() {
        // New ordered map of key to value on each call. Tags and extra info are left out, and this
        // is the map updateResult compares.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, AbResult.AbResultData> entry : mAbResult.getAllDataMap().entrySet()) {
            map.put(entry.getKey(), entry.getValue().getValue());
        }
        return map;
    }

    public synchronized Map<String, Object> getAllPublishExperiments() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, AbResult.AbResultData> entry : mAbResult.getAllDataMap().entrySet()) {
            if (entry.getValue().getType() == AbResult.AbResultType.STRATEGY) {
                map.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        return map;
    }

    public synchronized String getAllTag() {
        return mAbResult.getAllTag();
    }

    public synchronized Map<String, Object> getFlowDomainResult() {
        // Copy, so callers cannot change the result's flow-domain map.
        return new LinkedHashMap<>(mAbResult.getFlowDomainData());
    }

    /**
     * The key's extra info as JSON, or null for an unknown key.
     */
    public synchronized String getExtraInfo(String key) {
        AbResult.AbResultData data = mAbResult.getAllDataMap().get(key);
        return data == null ? null : AbCenterUtil.toJsonString(data.getExtraInfo());
    }

    public synchronized Map<String, String> getAllExtraInfos() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : mAbResult.getAllDataMap().keySet()) {
            // Calls getExtraInfo per key; re-entering the lock is fine because Java monitors are
            // reentrant.
            map.put(key, getExtraInfo(key));
        }
        return map;
    }

    /**
     * Pairs keys and values by position; extra keys get no value.
     */
    public synchronized void setServerTag(List<String> keyList, List<Object> valueList) {
        for (int i = 0; i < keyList.size(); i++) {
            // Keys beyond the value list map to null, which still counts as set for
            // getGroupStatus. Example: keys [a, b], values [1] give a=1, b=null. A duplicate key
            // keeps its last value, and keys not in the list stay.
            mServerTagMap.put(keyList.get(i), i < valueList.size() ? valueList.get(i) : null);
        }
        AbTestLog.log("server tags: " + AbCenterUtil.toJsonString(mServerTagMap));
        save();
    }

    /**
     * Dyes a server tag that was set; the first dyeing time stays.
     */
    public synchronized void dyeingServerTag(String tag) {
        if (!mServerTagMap.containsKey(tag)) {
            AbTestLog.log("server tag not set, not dyed: " + tag);
            return;
        }
        recordDyeingTime(tag);
    }

    public synchronized boolean isDyeing(String tag) {
        return getGroupStatus(tag) == AbTestManager.GroupStatus.DYED;
    }

    public synchronized AbTestManager.GroupStatus getGroupStatus(String tag) {
        // Set status is checked first, so a tag with a dyeing time that was never set as a server
        // tag, such as one dyed through AbTestManager.dyeingTag, is NONE.
        if (!mServerTagMap.containsKey(tag)) {
            return AbTestManager.GroupStatus.NONE;
        }
        return mDyeingTimeMap.containsKey(tag) ? AbTestManager.GroupStatus.DYED : AbTestManager.GroupStatus.UNDYED;
    }

    /**
     * Keeps the first time a tag was dyed, in milliseconds.
     */
    public synchronized void recordDyeingTime(String tag) {
        // Later calls keep the first time, so once persisted the value is the earliest dyeing
        // across runs.
        if (mDyeingTimeMap.containsKey(tag)) {
            return;
        }
        // Stored as a decimal string of epoch milliseconds.
        mDyeingTimeMap.put(tag, String.valueOf(System.currentTimeMillis()));
        AbTestLog.log("dyed " + tag);
        save();
    }

    public synchronized String getDyeingTime(String tag) {
        return mDyeingTimeMap.get(tag);
    }

    public synchronized Map<String, String> getAllDyeingTimes() {
        return new LinkedHashMap<>(mDyeingTimeMap);
    }

    /**
     * Callers hold the lock. Both maps go in one edit, and apply writes asynchronously.
     */
    private void save() {
        if (mPrefs != null) {
            mPrefs.edit()
                    .putString(KEY_SERVER_TAGS, AbCenterUtil.toJsonString(mServerTagMap))
                    .putString(KEY_DYEING_TIMES, AbCenterUtil.toJsonString(mDyeingTimeMap))
                    .apply();
        }
    }

    private static final class Holder {
        private static final AbDataManager instance = new AbDataManager();
    }
}

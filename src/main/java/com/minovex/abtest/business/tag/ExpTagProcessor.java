/*
 * Tracks experiment tags in three stores. A concurrent sorted set holds every tag added by
 * callers. A map records the latest experiment tag seen for each parameter key, and only while
 * dyeing is enabled. A second map holds the last dyeing tag that callers cached for each type.
 * dealTag looks up the tag on the calling thread and then posts the map write to the UI thread.
 */
package com.minovex.abtest.business.tag;

import android.text.TextUtils;

import com.drarania.abcenter.model.v6.AbResult;
import com.drarania.abcenter.util.AbCenterUtil;
import com.drarania.abcenter.util.CheckUtil;
import com.minovex.abtest.business.AbDataManager;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;
import com.minovex.abtest.util.AbThreadUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class ExpTagProcessor extends BaseTagProcessor {

    //所有实验标签
    private final Set<String> mAllTagSet = new ConcurrentSkipListSet<>();

    //标签缓存Key
    private final Map<String, String> mKeyTagMap = new HashMap<>();

    //上一次缓存的染色标签
    private final Map<String, String> mLastDyeingKeyTagMap = new HashMap<>();

    public ExpTagProcessor(AbInitParams abInitParams) {
        super(abInitParams);
    }

    @Override
    public void dealTag(String paramName) {
        // The lookup runs before posting, while isDyeing is read inside the task, so the flag is
        // checked at the time the task runs.
        String tag = AbDataManager.get().getTagByKey(paramName, AbResult.AbResultType.EXP);
        AbThreadUtil.runOnUiThread(() -> {
            if (!getAbInitParams().isDyeing()) {
                return;
            }
            if (TextUtils.isEmpty(tag)) {
                return;
            }
            // A later tag for the same key overwrites the earlier one, so only the most recent is
            // kept.
            mKeyTagMap.put(paramName, tag);
            if (AbTestLog.isShowLog()) {
                AbTestLog.log("取实验参数，key: " + paramName + " , tag: " + tag);
                AbTestLog.log("当前已缓存实验tag: " + AbCenterUtil.toJsonString(mKeyTagMap));
            }
        });
    }

    @Override
    public void dealTag(Map<String, Object> keyMap) {
        if (CheckUtil.isMapNullOrEmpty(keyMap)) {
            return;
        }
        // Values are ignored; each key becomes a separate lookup and a separate UI-thread post.
        for (String key : keyMap.keySet()) {
            dealTag(key);
        }
    }

    public void addExpTags(Collection<String> expTags) {
        // ConcurrentSkipListSet rejects null elements, so a null entry or a null collection throws
        // NullPointerException.
        mAllTagSet.addAll(expTags);
    }

    public void addExpTag(String expTag) {
        mAllTagSet.add(expTag);
    }

    public Set<String> getAllExpTag() {
        // Returns the live set rather than a copy, and its iterators tolerate concurrent adds
        // without throwing.
        return mAllTagSet;
    }

    public void clearAllExpTag() {
        mAllTagSet.clear();
    }

    public String getCacheDyeingTag(String tagType) {
        // Looks up the key map filled by dealTag, so it returns null for a key that was never
        // cached.
        return mKeyTagMap.get(tagType);
    }

    public void cacheLastDyeingTag(String tagType, String expTag) {
        mLastDyeingKeyTagMap.put(tagType, expTag);
    }

    public String getLastDyeingTag(String tagType) {
        return mLastDyeingKeyTagMap.get(tagType);
    }


}

/*
 * Reports strategy tags through AbEventManager, skipping tags that this processor has already
 * recorded. The set of reported tags is only read and written inside tasks posted to the UI
 * thread. A single key sends its own tag only when that tag is new. A map of keys sends one
 * combined event for the whole batch, unless every tag in the batch was already recorded.
 */
package com.minovex.abtest.business.tag;

import android.text.TextUtils;

import com.drarania.abcenter.model.v6.AbResult;
import com.drarania.abcenter.util.AbCenterUtil;
import com.drarania.abcenter.util.CheckUtil;
import com.minovex.abtest.business.AbDataManager;
import com.minovex.abtest.business.AbEventManager;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;
import com.minovex.abtest.util.AbThreadUtil;
import com.minovex.abtest.util.AbUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StrategyTagProcessor extends BaseTagProcessor {
    private final Set<String> mAllTagSet = new TreeSet<>();

    public StrategyTagProcessor(AbInitParams abInitParams) {
        super(abInitParams);
    }

    @Override
    public void dealTag(String paramName) {
        String strategyTag = AbDataManager.get().getTagByKey(paramName, AbResult.AbResultType.STRATEGY);
        // Returns before posting, so keys with no strategy tag put no work on the UI thread.
        if (TextUtils.isEmpty(strategyTag)) {
            return;
        }
        AbThreadUtil.runOnUiThread(() -> {
            AbTestLog.log("取策略参数，key: " + paramName + " , tag: " + strategyTag);
            if (mAllTagSet.contains(strategyTag)) {
                AbTestLog.log("当前已缓存策略tag: " + AbCenterUtil.toJsonString(mAllTagSet));
                AbTestLog.log("已上报过该策略tag，不再上报");
            } else {
                mAllTagSet.add(strategyTag);
                AbTestLog.log("当前已缓存策略tag: " + AbCenterUtil.toJsonString(mAllTagSet));
                AbEventManager.sendStrategyEvent(strategyTag);
            }
        });
    }

    @Override
    public void dealTag(Map<String, Object> keyMap) {
        if (CheckUtil.isMapNullOrEmpty(keyMap)) {
            return;
        }
        // The TreeSet merges keys that share a tag and keeps the tags sorted, which makes the
        // joined event string order-stable.
        Set<String> allTagSet = new TreeSet<>();
        for (String key : keyMap.keySet()) {
            String strategyTag = AbDataManager.get().getTagByKey(key, AbResult.AbResultType.STRATEGY);
            if (TextUtils.isEmpty(strategyTag)) {
                continue;
            }
            AbTestLog.log("取策略参数，key: " + key + " , tag: " + strategyTag);
            allTagSet.add(strategyTag);
        }
        // When no key yields a strategy tag, the method returns without posting and sends nothing.
        if (CheckUtil.isCollectionNullOrEmpty(allTagSet)) {
            return;
        }
        AbTestLog.log("取所有策略参数tag汇总: " + AbCenterUtil.toJsonString(allTagSet));
        AbThreadUtil.runOnUiThread(() -> {
            // This checks the batch as a whole. For example, with {a} cached and a batch of {a,b},
            // containsAll is false, b is added, and the event carries both a and b, so a is
            // reported again.
            if (mAllTagSet.containsAll(allTagSet)) {
                AbTestLog.log("当前已缓存策略tag: " + AbCenterUtil.toJsonString(mAllTagSet));
                AbTestLog.log("已上报过该策略tag，不再上报");
            } else {
                mAllTagSet.addAll(allTagSet);
                AbTestLog.log("当前已缓存策略tag: " + AbCenterUtil.toJsonString(mAllTagSet));
                AbEventManager.sendStrategyEvent(AbUtil.collectionToString(allTagSet));
            }
        });
    }


}

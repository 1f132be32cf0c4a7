/*
 * calculateAbResult turns an AB config and a user's tag data into an AbResult. It first picks one
 * user id, places it in a bucket for each flow-domain tree, and records the value of the range it
 * lands in. It then walks the strategies in list order. It skips those tied to a different domain
 * value or group id, and takes the params of the group whose range holds the user's per-strategy
 * bucket. The id and group id set through the setters stay on the instance and apply to every
 * later calculation.
 */
package com.drarania.abcenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.v6.AbConfigV6;
import com.drarania.abcenter.model.v6.AbFlowDomainTree;
import com.drarania.abcenter.model.v6.AbResult;
import com.drarania.usertag.LearningsUserTag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Computes a user's AB result from an AB config. The user id puts the user in a bucket (0-99)
 * per flow domain and per strategy, the same bucket for the same id every time.
 */
public class AbCenterHelper {
    private static final String TAG = "AbCenterHelper";

    /**
     * The From value is used only as the prefix of log lines.
     */
    public enum From {
        AD_SDK, AB_TEST
    }

    private final Context mContext;
    private final From mFrom;
    /**
     * Logging is off until setShowLog(true). setShowLog returns this for chaining.
     */
    private boolean mShowLog;
    private String mUserId;
    private String mGroupId;

    public AbCenterHelper(Context context, From from) {
        mContext = context;
        mFrom = from;
    }

    public AbCenterHelper setShowLog(boolean showLog) {
        mShowLog = showLog;
        return this;
    }

    /**
     * Replaces the user-tag id for bucketing (the AB SDK's account id).
     */
    public void setUserId(String userId) {
        // A non-empty id here wins over the tag's user id for every later calculation.
        mUserId = userId;
    }

    /**
     * Strategies with a group_id apply only to this group id.
     */
    public void setGroupId(String groupId) {
        // While this is null, every strategy with a group_id is skipped, because equals(null) is
        // false.
        mGroupId = groupId;
    }

    public AbResult calculateAbResult(AbConfigV6 config, AbUserTagData tag) {
        AbResult result = new AbResult();
        // A null config yields an empty AbResult, not null.
        if (config == null) {
            log("no AB config");
            return result;
        }
        String uid = getUid(tag);
        // Values are recorded twice: by tree id here, for the strategy filter below, and by domain
        // tag in the result.
        Map<String, String> domainValueById = new HashMap<>();
        if (config.getFlowDomainList() != null) {
            for (AbFlowDomainTree tree : config.getFlowDomainList()) {
                // Salting with the tree id gives one user independent buckets in different
                // domains.
                int bucket = bucket(uid, tree.getId());
                for (AbFlowDomainTree.Bucket domainBucket : tree.getFlowDomainBucketList()) {
                    // Ranges are inclusive, and the first bucket that holds the value wins. If
                    // none does, that domain records nothing, and every strategy bound to it is
                    // skipped below.
                    if (domainBucket.getStart() <= bucket && bucket <= domainBucket.getEnd()) {
                        domainValueById.put(tree.getId(), domainBucket.getValue());
                        result.getFlowDomainData().put(tree.getDomainTag(), domainBucket.getValue());
                        break;
                    }
                }
            }
        }
        if (config.getStrategyList() != null) {
            for (AbConfigV6.Strategy strategy : config.getStrategyList()) {
                // A strategy with a domain id is kept only when its domain tag value equals the
                // value this user got for that domain.
                if (!TextUtils.isEmpty(strategy.getDomainId())
                        && !strategy.getDomainTagValue().equals(domainValueById.get(strategy.getDomainId()))) {
                    continue;
                }
                if (!TextUtils.isEmpty(strategy.getGroupId()) && !strategy.getGroupId().equals(mGroupId)) {
                    continue;
                }
                // Salting with the strategy id gives one user independent buckets per strategy.
                int bucket = bucket(uid, strategy.getId());
                for (AbConfigV6.Group group : strategy.getGroups()) {
                    if (group.getStart() <= bucket && bucket <= group.getEnd()) {
                        // One extraInfo map is shared by every param of the chosen group and keeps
                        // insertion order.
                        Map<String, Object> extraInfo = new LinkedHashMap<>();
                        extraInfo.put("ad_strategy_id", strategy.getId());
                        if (!TextUtils.isEmpty(strategy.getDomainId())) {
                            extraInfo.put("domain_id", strategy.getDomainId());
                        }
                        // With putIfAbsent, the first strategy in list order to set a key keeps
                        // it. For example, with strategy 300 (group vip, daily_reward 200) listed
                        // before 200 (daily_reward 100), both spanning 0-99, group id vip gives
                        // 200. With no group id, 300 is skipped and the result is 100.
                        for (Map.Entry<String, Object> param : group.getParams().entrySet()) {
                            result.getAllDataMap().putIfAbsent(param.getKey(), new AbResult.AbResultData(
                                    param.getValue(), strategy.getType(), group.getTag(), extraInfo));
                        }
                        // Only the first group whose range holds the bucket contributes.
                        break;
                    }
                }
            }
        }
        log("uid " + uid + ", flow domains " + result.getFlowDomainData() + ", tags " + result.getAllTag());
        return result;
    }

    private String getUid(AbUserTagData tag) {
        if (!TextUtils.isEmpty(mUserId)) {
            return mUserId;
        }
        if (tag != null && !TextUtils.isEmpty(tag.getUserId())) {
            return tag.getUserId();
        }
        // The user-tag SDK's luid, the id a tag falls back to, shared by every helper.
        return LearningsUserTag.getLuid(mContext);
    }

    // Unsigned first 4 bytes of MD5(salt:uid), mod 100.
    private static int bucket(String uid, String salt) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest((salt + ":" + uid).getBytes(StandardCharsets.UTF_8));
            // Masking with 0xFFL stops sign extension of negative bytes, so the value lies in
            // 0..2^32-1 and the result of the mod is in 0..99. For example, bytes 00 00 01 41 give
            // 321, which becomes bucket 21.
            long value = ((md5[0] & 0xFFL) << 24) | ((md5[1] & 0xFFL) << 16) | ((md5[2] & 0xFFL) << 8) | (md5[3] & 0xFFL);
            return (int) (value % 100);
        } catch (Exception e) {
            // Checked digest exceptions are rethrown unchecked, so callers never handle them.
            throw new IllegalStateException(e);
        }
    }

    private void log(String msg) {
        // Messages are dropped unless setShowLog(true) was called.
        if (mShowLog) {
            Log.i(TAG, mFrom + ": " + msg);
        }
    }
}

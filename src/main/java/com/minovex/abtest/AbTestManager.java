/*
 * Singleton entry point of the AB SDK. init builds an AbCenterHelper and a V6 result provider,
 * computes the first result, stores it in AbDataManager and reports it through the caller's
 * AbResultCallback. Later triggers are a user-tag change, a new group id or account id, and the
 * one remote config fetch. Each asks the provider for a fresh result and passes it to
 * updateResult, which replaces the stored result and calls onUpdate only when the value map
 * changed. mAbInitParams doubles as the initialised flag, and getters read AbDataManager while
 * AbTagManager handles the tags of the keys they read.
 */
package com.minovex.abtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagManager;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.abtest.business.AbDataManager;
import com.minovex.abtest.business.remote.AbConfigLoader;
import com.minovex.abtest.business.result.provider.BaseAbResultProvider;
import com.minovex.abtest.business.result.provider.v6.AbResultProviderV6;
import com.minovex.abtest.business.result.provider.v6.config.StorageConfigProcessorV6;
import com.minovex.abtest.business.tag.AbTagManager;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;
import com.minovex.abtest.util.AbThreadUtil;
import com.minovex.abtest.util.AbUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The AB SDK. init, the setters and the update callbacks run on the UI thread; the getters may
 * run on any thread and work before init.
 */
public class AbTestManager {
    private static final String TAG = "AbTestManager";
    /**
     * Keys in the same prefs file as AbDataManager. The setters write them even before init, so
     * init can restore the group id and account id.
     */
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_ACCOUNT_ID = "account_id";

    /**
     * Caller hooks. onInit runs once with the first value map. onUpdate gets a changed map and its
     * trigger. onRemoteConfigResult runs once after the single remote fetch ends, whether it
     * brought a config, nothing newer or an error.
     */
    public interface AbResultCallback {
        void onInit(Map<String, Object> result);

        void onUpdate(UpdateType updateType, Map<String, Object> paramsMap);

        void onRemoteConfigResult();
    }

    /**
     * Names the trigger behind an onUpdate; each value matches one caller of updateResult.
     */
    public enum UpdateType {
        USER_TAG, GROUP_ID, ACCOUNT_ID, REMOTE_CONFIG
    }

    /**
     * A server tag: never set, set but not dyed, dyed.
     */
    public enum GroupStatus {
        NONE, UNDYED, DYED
    }

    /**
     * Set last in init, after the first result is stored, and read by the setters and dyeingTag as
     * the initialised test. It is volatile so getters on other threads see it.
     */
    private volatile AbInitParams mAbInitParams;
    /**
     * Shared with the result provider and the config processors; the group id and user id set here
     * are in place before each recalculation.
     */
    private AbCenterHelper mAbCenterHelper;
    /**
     * V6 provider created in init. Every trigger asks it for a new AbResult, where null means keep
     * the current one.
     */
    private BaseAbResultProvider mAbResultProvider;

    private AbTestManager() {
    }

    /**
     * Holder idiom: the instance is built on the first call, and class initialisation makes that
     * thread-safe.
     */
    public static AbTestManager getInstance() {
        return Holder.instance;
    }

    /**
     * Only the first call counts. Computes the result from the default asset or the stored
     * config, sends it to onInit, then fetches the remote config once.
     */
    public void init(AbInitParams abInitParams) {
        // A second init is ignored entirely, including its new params and callback.
        if (mAbInitParams != null) {
            AbTestLog.log("already initialised");
            return;
        }
        // Logging is switched first so the rest of init can log.
        AbTestLog.setShowLog(abInitParams.isShowLog());
        Context context = abInitParams.getContext();
        // Restores the group id and, when account updates are on, the account id saved by earlier
        // setter calls, so the first result already uses them.
        SharedPreferences prefs = getPrefs(context);
        mAbCenterHelper = new AbCenterHelper(context, AbCenterHelper.From.AB_TEST).setShowLog(abInitParams.isShowLog());
        mAbCenterHelper.setGroupId(prefs.getString(KEY_GROUP_ID, null));
        if (abInitParams.isUpdateByAccountId()) {
            mAbCenterHelper.setUserId(prefs.getString(KEY_ACCOUNT_ID, null));
        }
        // AbDataManager gets its prefs and loads persisted server tags and dyeing times before the
        // first result is stored.
        AbDataManager.get().init(context);
        AbTagManager.get().init(abInitParams);
        mAbResultProvider = new AbResultProviderV6(abInitParams, mAbCenterHelper);
        AbResult abResult = mAbResultProvider.init(AbUserTagManager.get().generaAbUserTagData());
        // A null result from the local configs falls back to an empty AbResult, so the stored
        // result is not null after init.
        AbDataManager.get().setAbResult(abResult != null ? abResult : new AbResult(), abInitParams.getFilterGroupKeyList());
        // Marks init complete only after the first result is stored; from here on the setters
        // recompute.
        mAbInitParams = abInitParams;
        // onInit gets the value map with the filter keys already removed by setAbResult.
        abInitParams.getAbResultCallback().onInit(AbDataManager.get().getAllExperiments());

        // Tag changes are moved to the UI thread, so provider calls and updateResult run where the
        // setters run.
        AbUserTagManager.get().observeAbUserTagChange(tag -> AbThreadUtil.runOnUiThread(
                () -> updateResult(UpdateType.USER_TAG, mAbResultProvider.onUserTagChange(tag))));
        // Started last, so init returns at once while the fetch runs on its own thread.
        requestRemoteConfig();
    }

    /**
     * One background fetch per init: it reads the stored versionCode, asks the server for anything
     * newer and parses the reply. Any Throwable is logged and leaves remoteConfig null.
     */
    private void requestRemoteConfig() {
        new Thread(() -> {
            AbTotalConfig remoteConfig = null;
            try {
                // The stored versionCode, 0 when nothing is stored, lets the server answer 304
                // when it has nothing newer.
                long versionCode = new StorageConfigProcessorV6(mAbInitParams, mAbCenterHelper).getStoredVersionCode();
                String json = new AbConfigLoader(mAbInitParams).requestConfig(versionCode);
                if (json == null) {
                    AbTestLog.log("remote config not updated");
                } else {
                    remoteConfig = AbTotalConfig.getFromJson(json);
                }
            } catch (Throwable e) {
                AbTestLog.log("remote config failed: " + e);
            }
            // Effectively final copy so the UI-thread lambda can capture it.
            AbTotalConfig config = remoteConfig;
            AbThreadUtil.runOnUiThread(() -> {
                // With a config, the provider decides whether it is newer than the stored copy.
                // onRemoteConfigResult fires in every case, after any onUpdate.
                if (config != null) {
                    updateResult(UpdateType.REMOTE_CONFIG, mAbResultProvider.onRemoteConfigChange(config,
                            AbUserTagManager.get().generaAbUserTagData()));
                }
                mAbInitParams.getAbResultCallback().onRemoteConfigResult();
            });
        }, "ab_remote_config").start();
    }

    // A null result keeps the current one; Unity hears of a new one only when its values differ.
    private void updateResult(UpdateType updateType, AbResult abResult) {
        if (abResult == null) {
            AbTestLog.log(updateType + ": no new result");
            return;
        }
        // Old and new maps are compared by value after the filter keys are removed. A result that
        // differs only in tags or in filtered keys sends no onUpdate.
        Map<String, Object> oldExperiments = AbDataManager.get().getAllExperiments();
        AbDataManager.get().setAbResult(abResult, mAbInitParams.getFilterGroupKeyList());
        Map<String, Object> experiments = AbDataManager.get().getAllExperiments();
        if (!experiments.equals(oldExperiments)) {
            AbTestLog.log(updateType + ": " + AbCenterUtil.toJsonString(experiments));
            mAbInitParams.getAbResultCallback().onUpdate(updateType, experiments);
        }
    }

    /**
     * Saves both values even before init, but only a changed group id after init recomputes.
     * Example: old "A", new "A" with a new country saves the country and stops there.
     */
    public void setGroupIdAndCountry(Context context, String groupId, String country) {
        SharedPreferences prefs = getPrefs(context);
        String oldGroupId = prefs.getString(KEY_GROUP_ID, null);
        prefs.edit().putString(KEY_GROUP_ID, groupId).putString(KEY_COUNTRY, country).apply();
        if (mAbInitParams != null && !Objects.equals(oldGroupId, groupId)) {
            mAbCenterHelper.setGroupId(groupId);
            updateResult(UpdateType.GROUP_ID,
                    mAbResultProvider.onGroupIdChange(AbUserTagManager.get().generaAbUserTagData()));
        }
    }

    /**
     * Always saved. It recomputes only after init, with isUpdateByAccountId on and a different id,
     * using the user-tag path with the new id set as the helper's user id.
     */
    public void setAccountId(Context context, String accountId) {
        SharedPreferences prefs = getPrefs(context);
        String oldAccountId = prefs.getString(KEY_ACCOUNT_ID, null);
        prefs.edit().putString(KEY_ACCOUNT_ID, accountId).apply();
        if (mAbInitParams != null && mAbInitParams.isUpdateByAccountId() && !Objects.equals(oldAccountId, accountId)) {
            mAbCenterHelper.setUserId(accountId);
            updateResult(UpdateType.ACCOUNT_ID,
                    mAbResultProvider.onUserTagChange(AbUserTagManager.get().generaAbUserTagData()));
        }
    }

    /**
     * Marks the experiment tag taken when the key's value was read as dyed (UI thread).
     */
    public void dyeingTag(String key) {
        if (mAbInitParams == null) {
            return;
        }
        String tag = AbTagManager.get().getCacheDyeingTag(key);
        // Stops when no tag is cached for the key or the tag equals the last one dyed for that
        // key, so repeated calls with an unchanged tag do nothing.
        if (TextUtils.isEmpty(tag) || tag.equals(AbTagManager.get().getLastDyeingTag(key))) {
            return;
        }
        // Remembers the tag for the key, adds it to the experiment tag set and records its first
        // dyeing time in AbDataManager.
        AbTagManager.get().cacheLastDyeingTag(key, tag);
        AbTagManager.get().addExpTag(tag);
        AbDataManager.get().recordDyeingTime(tag);
    }

    /**
     * Reads prefs directly, so it works before init; returns "" when never set.
     */
    public String getGroupId(Context context) {
        return getPrefs(context).getString(KEY_GROUP_ID, "");
    }

    public String getCountry(Context context) {
        // A missing or empty stored country falls back to the one AbCenterUtil gets from the
        // context.
        String country = getPrefs(context).getString(KEY_COUNTRY, null);
        return TextUtils.isEmpty(country) ? AbCenterUtil.getCountry(context) : country;
    }

    /**
     * Null for an unknown or filtered key. The value is read first, then AbTagManager handles the
     * key's tag.
     */
    public Object get(String key) {
        Object value = AbDataManager.get().getValue(key);
        AbTagManager.get().dealTag(key);
        return value;
    }

    public String getAllTag() {
        return AbDataManager.get().getAllTag();
    }

    public String getDyeingTag() {
        // Empty string before init; afterwards the experiment tag set joined by AbUtil.
        return mAbInitParams == null ? "" : AbUtil.collectionToString(AbTagManager.get().getAllExpTag());
    }

    /**
     * A fresh value map; AbTagManager handles the tags of every key in it.
     */
    public Map<String, Object> getAllExperiments() {
        Map<String, Object> experiments = AbDataManager.get().getAllExperiments();
        AbTagManager.get().dealTag(experiments);
        return experiments;
    }

    public Map<String, Object> getAllPublishExperiments() {
        // Only STRATEGY-type entries are included.
        Map<String, Object> experiments = AbDataManager.get().getAllPublishExperiments();
        AbTagManager.get().dealTag(experiments);
        return experiments;
    }

    public String getAbUserInfoJson(Context context) {
        return AbUserTagManager.get().generaAbUserTagData().toJson(context);
    }

    public void setServerTag(List<String> keyList, List<Object> valueList) {
        AbDataManager.get().setServerTag(keyList, valueList);
    }

    public void dyeingServerTag(String tag) {
        AbDataManager.get().dyeingServerTag(tag);
    }

    public boolean isDyeing(String tag) {
        return AbDataManager.get().isDyeing(tag);
    }

    public GroupStatus getGroupStatus(String tag) {
        return AbDataManager.get().getGroupStatus(tag);
    }

    public String getDyeingTime(String name) {
        return AbDataManager.get().getDyeingTime(name);
    }

    public Map<String, String> getAllDyeingTimes() {
        return AbDataManager.get().getAllDyeingTimes();
    }

    public String getExtraInfo(String key) {
        return AbDataManager.get().getExtraInfo(key);
    }

    public Map<String, Object> getFlowDomainResult() {
        return AbDataManager.get().getFlowDomainResult();
    }

    /**
     * Same file as AbDataManager, so the group id, country and account id sit next to the server
     * tags and dyeing times.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(AbDataManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final class Holder {
        private static final AbTestManager instance = new AbTestManager();
    }
}

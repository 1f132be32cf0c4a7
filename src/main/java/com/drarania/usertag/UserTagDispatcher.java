/*
 * Process-wide singleton that holds the user-tag state. Persisted values live in the shared tag
 * preferences file, the luid lives in its own file, and attribution and flow-domain data are kept
 * in memory. getUserTagData builds a fresh snapshot from these, plus device and ad value readings,
 * on every call. The setters write under the instance lock and then call notifyUserTagUpdate
 * outside it, which hands one snapshot to the plain listeners and then to the keyed ones. init
 * records the first install time and registers the lifecycle hooks; before init, context() falls
 * back to the process application.
 */
package com.drarania.usertag;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.drarania.usertag.af.AfData;
import com.drarania.usertag.af.AfDataUpdateListener;
import com.drarania.usertag.data.DeviceCategoryData;
import com.drarania.usertag.data.DeviceResolutionData;
import com.drarania.usertag.data.tag.DeviceCategoryTag;
import com.drarania.usertag.data.tag.DeviceResolutionTag;
import com.drarania.usertag.data.tag.ITag;
import com.drarania.usertag.luid.LuidListener;
import com.drarania.usertag.processor.inner.AdValueTagProcessor;
import com.drarania.usertag.util.DeviceUtil;
import com.drarania.usertag.util.SpUtils;
import com.drarania.usertag.util.UserTagLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the user-tag state behind LearningsUserTag and tells the listeners of each change. A
 * listener added gets the current data at once, so one added right after init misses nothing.
 */
public class UserTagDispatcher {

    private static final String TAG = "UserTagDispatcher";
    /**
     * Used to turn an age in milliseconds into whole living days.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    // The luid has its own file, the one luid_backup_rule keeps in backups.
    private static final String SP_LUID = "learnings_luid";
    private static final String KEY_LUID = "luid";
    /**
     * Written only when absent, so the first init fixes it and later inits keep it.
     */
    private static final String KEY_FIRST_INSTALL_TIME = "first_install_time";
    private static final String KEY_FIRST_APP_VERSION = "first_app_version";
    /**
     * Takes the first non-empty media source and never changes after that; the last channel
     * follows the current data instead.
     */
    private static final String KEY_FIRST_CHANNEL = "first_learnings_channel";
    private static final String KEY_USER_ID = "user_id";
    /**
     * The two debug keys take priority over the real values whenever they are read.
     */
    private static final String KEY_DEBUG_USER_ID = "debug_user_id";
    private static final String KEY_DEBUG_INSTALL_TIME = "debug_install_time";
    /**
     * Stored as JSON objects through Gson: key to string here, key to string list for the list
     * tags.
     */
    private static final String KEY_LOCAL_TAGS = "local_tags";
    private static final String KEY_LOCAL_LIST_TAGS = "local_list_tags";

    /**
     * Value type that readMap uses to decode the list tags.
     */
    private static final Type STRING_LIST = TypeToken.getParameterized(List.class, String.class).getType();

    private final Gson mGson = new Gson();
    /**
     * Concurrent and copy-on-write collections let notify iterate while other threads add or
     * remove listeners.
     */
    private final List<UserTagUpdateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Set<UserTagUpdateListener>> mKeyedListeners = new ConcurrentHashMap<>();
    private final List<AfDataUpdateListener> mAfListeners = new CopyOnWriteArrayList<>();
    /**
     * Activities matched by exact class; their start never counts as a return from the background.
     */
    private final Set<Class<? extends Activity>> mDisObserveActivities = ConcurrentHashMap.newKeySet();
    private Context mContext;
    private boolean mInited;
    /**
     * Read and written by the framework callbacks without taking the instance lock.
     */
    private volatile boolean mInBackground;
    /**
     * Empty until setAfData runs, so every attribution getter returns "" meanwhile.
     */
    private AfData mAfData = new AfData(Collections.emptyMap());
    /**
     * Replaced as a whole and never mutated, so snapshots can share it.
     */
    private Map<String, String> mMoFlowDomainData = Collections.emptyMap();

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first call to get().
     */
    private static class Holder {
        private static final UserTagDispatcher INSTANCE = new UserTagDispatcher();
    }

    public static UserTagDispatcher get() {
        return Holder.INSTANCE;
    }

    private UserTagDispatcher() {
    }

    // Before init (the ad SDK may ask first) the process's application serves;
    // ActivityThread.currentApplication is outside the public SDK, hence reflection.
    private synchronized Context context() {
        if (mContext == null) {
            try {
                mContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application", e);
            }
        }
        return mContext;
    }

    public void init(UserTagInitParameter initParameter) {
        synchronized (this) {
            // A repeated init returns here, so it neither overwrites the context nor sends another
            // notification.
            if (mInited) {
                return;
            }
            mInited = true;
            mContext = initParameter.mContext;
            UserTagLog.setShowLog(initParameter.mShowLog);
            SharedPreferences sp = SpUtils.get(mContext);
            // An app update that calls init again keeps the original install time and version.
            if (!sp.contains(KEY_FIRST_INSTALL_TIME)) {
                // A time from the parameter wins if it is above 0; otherwise packageInstallTime
                // supplies it.
                long installTime = initParameter.mInstallTime > 0 ? initParameter.mInstallTime : packageInstallTime();
                sp.edit().putLong(KEY_FIRST_INSTALL_TIME, installTime)
                        .putString(KEY_FIRST_APP_VERSION, DeviceUtil.getVersionName(mContext)).apply();
            }
            ((Application) mContext).registerActivityLifecycleCallbacks(mLifecycleCallbacks);
            mContext.registerComponentCallbacks(mComponentCallbacks);
        }
        UserTagLog.i(TAG, "init productionId=" + initParameter.mProductionId + " learningsId="
                + initParameter.mLearningsId + " uuid=" + initParameter.mUuid + " debug=" + initParameter.mDebug);
        // Runs outside the lock, so listeners added before init get data built with the recorded
        // install time.
        notifyUserTagUpdate();
    }

    public void setAfData(Map<String, String> conversionData) {
        // Built before taking the lock; a null map fails here, before any state changes.
        AfData afData = new AfData(conversionData);
        synchronized (this) {
            mAfData = afData;
            SharedPreferences sp = SpUtils.get(context());
            // Only the first non-empty media source is kept; later ones feed only the last-channel
            // field.
            if (!sp.contains(KEY_FIRST_CHANNEL) && !TextUtils.isEmpty(afData.getMediaSource())) {
                sp.edit().putString(KEY_FIRST_CHANNEL, afData.getMediaSource()).apply();
            }
        }
        // The attribution listeners run outside the lock and before the tag listeners, and they
        // get the same object that was stored.
        for (AfDataUpdateListener listener : mAfListeners) {
            listener.onAfDataUpdate(afData);
        }
        notifyUserTagUpdate();
    }

    /**
     * Nothing is cached: every call rereads preferences, locale, screen and memory, so a
     * notification after a language or display change carries the new values.
     */
    public synchronized UserTagData getUserTagData() {
        SharedPreferences sp = SpUtils.get(context());
        UserTagData.InnerTagData inner = new UserTagData.InnerTagData();
        inner.mAdValueData = AdValueTagProcessor.getAdValueData(context());
        inner.mDynamicAdValue = AdValueTagProcessor.getDynamicAdValue(context());
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        inner.mDeviceResolutionData = new DeviceResolutionData(
                DeviceResolutionTag.of(dm.widthPixels, dm.heightPixels), dm.widthPixels + "x" + dm.heightPixels);
        Configuration configuration = context().getResources().getConfiguration();
        // For example, 411 dp gives PHONE and 800 dp gives TABLET.
        DeviceCategoryTag category = configuration.smallestScreenWidthDp >= 600
                ? DeviceCategoryTag.TABLET : DeviceCategoryTag.PHONE;
        inner.mDeviceCategoryData = new DeviceCategoryData(category, category.getName());
        inner.mMoFlowDomainData = mMoFlowDomainData;
        Locale locale = Locale.getDefault();
        inner.mCountry = locale.getCountry();
        inner.mDeviceLanguage = locale.getLanguage();
        inner.mDeviceRam = DeviceUtil.getRamGb(context());
        inner.mLowPerfDevice = DeviceUtil.isLowRamDevice(context());
        inner.mAppVersion = DeviceUtil.getVersionName(context());
        // Falls back to the current version when nothing was recorded, as before the first init.
        inner.mFirstAppVersion = sp.getString(KEY_FIRST_APP_VERSION, inner.mAppVersion);
        inner.mFirstInstallTime = getFirstInstallTime();
        // Integer division truncates: an install 3.5 days ago gives 3.
        inner.mLivingDays = (int) ((System.currentTimeMillis() - inner.mFirstInstallTime) / DAY_MS);
        inner.mOsVersion = Build.VERSION.RELEASE;
        inner.mMediaSource = mAfData.getMediaSource();
        inner.mCampaignId = mAfData.getCampaignId();
        inner.mCampaignName = mAfData.getCampaignName();
        inner.mAgency = mAfData.getAgency();
        inner.mFirstLearningsChannel = sp.getString(KEY_FIRST_CHANNEL, "");
        // Follows whatever attribution data was set last, unlike the first channel above.
        inner.mLastLearningsChannel = mAfData.getMediaSource();
        inner.mDeviceBrandName = Build.BRAND;
        inner.mDeviceInternalCode = Build.MODEL;
        UserTagData.TagData local = new UserTagData.TagData(
                readMap(sp, KEY_LOCAL_TAGS, String.class), readMap(sp, KEY_LOCAL_LIST_TAGS, STRING_LIST));
        // Remote tags are always empty in this snapshot.
        UserTagData.TagData remote = new UserTagData.TagData(Collections.emptyMap(), Collections.emptyMap());
        return new UserTagData(inner, local, remote);
    }

    /** True when every given tag is the user's current tag of its kind. */
    public boolean isMatch(ITag... tags) {
        // Compares against the current ad value, resolution and category tags only.
        // isMatch(AdValueTag.HIGH, DeviceCategoryTag.TABLET) is true only when both are current,
        // and no arguments gives true. AdValueTag.LOW and DeviceResolutionTag.LOW are different
        // constants, so kinds never cross-match.
        UserTagData.InnerTagData inner = getUserTagData().getInnerTagData();
        List<ITag> current = Arrays.asList(inner.getAdValueData().getTag(),
                inner.getDeviceResolutionData().getTag(), inner.getDeviceCategoryData().getTag());
        for (ITag tag : tags) {
            if (!current.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    public void openDebugView(Activity activity) {
        activity.startActivity(new Intent(activity, UserTagDebugActivity.class));
    }

    /**
     * The list allows duplicates, so adding a listener twice gets it two calls per update; each
     * remove drops one copy. The new listener is called at once on the caller's thread.
     */
    public void addUserTagUpdateListener(UserTagUpdateListener listener) {
        mListeners.add(listener);
        listener.onUserTagUpdate(getUserTagData());
    }

    public void removeUserTagUpdateListener(UserTagUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The tag only groups listeners: every keyed listener gets every update, and a listener added
     * twice under the same tag is stored once.
     */
    public void addUserTagUpdateListener(String tag, UserTagUpdateListener listener) {
        mKeyedListeners.computeIfAbsent(tag, k -> new CopyOnWriteArraySet<>()).add(listener);
        listener.onUserTagUpdate(getUserTagData());
    }

    /**
     * An unknown tag does nothing, and an emptied set stays in the map.
     */
    public void removeUserTagUpdateListener(String tag, UserTagUpdateListener listener) {
        Set<UserTagUpdateListener> listeners = mKeyedListeners.get(tag);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Synchronized so readers see the latest reference that setAfData assigned.
     */
    public synchronized AfData getAfData() {
        return mAfData;
    }

    public void addAfDataUpdateListener(AfDataUpdateListener listener) {
        mAfListeners.add(listener);
        listener.onAfDataUpdate(getAfData());
    }

    public void removeAfDataUpdateListener(AfDataUpdateListener listener) {
        mAfListeners.remove(listener);
    }

    /**
     * Read, change and write happen under one lock so concurrent adds don't lose each other. An
     * existing key is replaced, but the same key in the list-tag map is left untouched.
     */
    public void addLocalTag(String key, String valueTag) {
        synchronized (this) {
            SharedPreferences sp = SpUtils.get(context());
            Map<String, String> tags = readMap(sp, KEY_LOCAL_TAGS, String.class);
            tags.put(key, valueTag);
            sp.edit().putString(KEY_LOCAL_TAGS, mGson.toJson(tags)).apply();
        }
        notifyUserTagUpdate();
    }

    public void addLocalTag(String key, List<String> listTag) {
        synchronized (this) {
            SharedPreferences sp = SpUtils.get(context());
            Map<String, List<String>> tags = readMap(sp, KEY_LOCAL_LIST_TAGS, STRING_LIST);
            tags.put(key, listTag);
            sp.edit().putString(KEY_LOCAL_LIST_TAGS, mGson.toJson(tags)).apply();
        }
        notifyUserTagUpdate();
    }

    /** Removes the key from the single-value and the list tags. */
    public void removeLocalTag(String key) {
        synchronized (this) {
            SharedPreferences sp = SpUtils.get(context());
            Map<String, String> tags = readMap(sp, KEY_LOCAL_TAGS, String.class);
            Map<String, List<String>> listTags = readMap(sp, KEY_LOCAL_LIST_TAGS, STRING_LIST);
            tags.remove(key);
            listTags.remove(key);
            sp.edit().putString(KEY_LOCAL_TAGS, mGson.toJson(tags))
                    .putString(KEY_LOCAL_LIST_TAGS, mGson.toJson(listTags)).apply();
        }
        notifyUserTagUpdate();
    }

    /**
     * Null or empty makes getUserId fall back to the luid, unless a debug id is set.
     */
    public void setUserId(String userId) {
        synchronized (this) {
            SpUtils.get(context()).edit().putString(KEY_USER_ID, userId).apply();
        }
        notifyUserTagUpdate();
    }

    /** The debug screen's user id if set, else the one the game set, else the luid. */
    public synchronized String getUserId() {
        SharedPreferences sp = SpUtils.get(context());
        String userId = sp.getString(KEY_DEBUG_USER_ID, null);
        // An empty debug id counts as unset, as does an empty game id below.
        if (TextUtils.isEmpty(userId)) {
            userId = sp.getString(KEY_USER_ID, null);
        }
        return TextUtils.isEmpty(userId) ? getLuid(context()) : userId;
    }

    /**
     * Classes are added, never removed; onActivityStarted checks them by exact class, not
     * subclass.
     */
    public void addDisObserveActivity(Class<? extends Activity>[] acClasses) {
        mDisObserveActivities.addAll(Arrays.asList(acClasses));
    }

    /** The luid is made here once and never changes, so the listener is told at once. */
    public void addLuidListener(Context context, LuidListener luidListener) {
        luidListener.onLuid(getLuid(context));
    }

    /**
     * Synchronized so two first calls cannot create and store two different ids.
     */
    public synchronized String getLuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_LUID, Context.MODE_PRIVATE);
        String luid = sp.getString(KEY_LUID, null);
        if (luid == null) {
            luid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_LUID, luid).apply();
        }
        return luid;
    }

    /** The debug screen's install time if set, else the one kept from the first init. */
    synchronized long getFirstInstallTime() {
        SharedPreferences sp = SpUtils.get(context());
        long debugTime = sp.getLong(KEY_DEBUG_INSTALL_TIME, 0);
        // Zero and negative values count as unset, which is how setDebugInstallTime(0) clears the
        // override.
        if (debugTime > 0) {
            return debugTime;
        }
        // The package is asked only before the first init has kept a time.
        return sp.contains(KEY_FIRST_INSTALL_TIME) ? sp.getLong(KEY_FIRST_INSTALL_TIME, 0) : packageInstallTime();
    }

    /** Debug screen: a test user id, null to go back to the real one. */
    void setDebugUserId(String userId) {
        synchronized (this) {
            SpUtils.get(context()).edit().putString(KEY_DEBUG_USER_ID, userId).apply();
        }
        notifyUserTagUpdate();
    }

    /** Debug screen: a test install time, 0 to go back to the real one. */
    void setDebugInstallTime(long installTime) {
        synchronized (this) {
            SpUtils.get(context()).edit().putLong(KEY_DEBUG_INSTALL_TIME, installTime).apply();
        }
        notifyUserTagUpdate();
    }

    /** Stores the flow domains of the last ad config; listeners hear only of a change. */
    public void setMoFlowDomainData(Map<String, String> moFlowDomainData) {
        // The copy keeps later changes to the caller's map out of snapshots; null becomes an empty
        // map.
        Map<String, String> data = moFlowDomainData == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(moFlowDomainData));
        synchronized (this) {
            // Compared by content: the same entries in a new map cause no notification.
            if (data.equals(mMoFlowDomainData)) {
                return;
            }
            mMoFlowDomainData = data;
        }
        notifyUserTagUpdate();
    }

    void notifyUserTagUpdate() {
        // One snapshot goes to every listener, on the caller's thread and without the lock held. A
        // listener registered both plain and keyed is called twice.
        UserTagData data = getUserTagData();
        for (UserTagUpdateListener listener : mListeners) {
            listener.onUserTagUpdate(data);
        }
        for (Set<UserTagUpdateListener> listeners : mKeyedListeners.values()) {
            for (UserTagUpdateListener listener : listeners) {
                listener.onUserTagUpdate(data);
            }
        }
    }

    // 0 from the package manager means unknown: the first init's time then stands in.
    private long packageInstallTime() {
        long time = DeviceUtil.getFirstInstallTime(context());
        return time > 0 ? time : System.currentTimeMillis();
    }

    private <V> Map<String, V> readMap(SharedPreferences sp, String key, Type valueType) {
        // A missing key reads as "{}", which gives an empty map. The result is copied into a
        // HashMap so callers can put and remove entries.
        Map<String, V> map = mGson.fromJson(sp.getString(key, "{}"),
                TypeToken.getParameterized(Map.class, String.class, valueType).getType());
        return new HashMap<>(map);
    }

    // Back from the background through an observed activity: living days and locale may have
    // changed, so the listeners get fresh data.
    private final ComponentCallbacks2 mComponentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            // Only the UI-hidden level marks the app as in the background; other levels are
            // ignored.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                mInBackground = true;
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
        }
    };

    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Starts of classes in the exclusion set leave the flag set, so the next observed
            // start still refreshes and clears it.
            if (mInBackground && !mDisObserveActivities.contains(activity.getClass())) {
                mInBackground = false;
                notifyUserTagUpdate();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}

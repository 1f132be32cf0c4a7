/*
 * Keeps per-ad-type histories of filled and shown ads, in memory and in a local database, for the
 * algorithm config requests. addFilled queues a filled record. addShown takes the matching queued
 * record (or builds a new one), moves it into the shown history and persists it on a single
 * background thread, while updateClickInfo flags the latest shown record. getLatestEvents and
 * getFilledNotShow turn these histories into JSON objects keyed by ad type name. Shown history is
 * loaded from the database on the first getLatestEvents call, and no show or click is recorded
 * until init has run.
 */
package com.minovex.adsdk.algorithm;

import android.content.Context;

import com.drarania.abcenter.util.CheckUtil;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.config.remote.AlgorithmConfigLoader;
import com.minovex.adsdk.db.AdShownDBManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRecordManager {

    /**
     * Cap on shown records per ad type kept in memory; addShown trims before appending, and
     * deleteInvalidData trims again whenever the history is read.
     */
    public static final int MAX_SIZE = 50; //保存50条

    private static final String TAG = "AlgorithmParams";

    /**
     * Shown records keyed by ad type name, oldest first. The map object itself is the lock for
     * every read and write of these lists, including the database merge.
     */
    private final Map<String, List<AdRecord>> mAdShownMap = new HashMap<>();

    /**
     * Filled records still waiting for a matching show, keyed by ad type name and appended in fill
     * order; guarded by locking on this map.
     */
    private final Map<String, List<AdRecord>> mFilledNotShowMap = new HashMap<>();

    private AdShownDBManager mDataManager;

    /**
     * Set once the database history has been merged into mAdShownMap, so later getLatestEvents
     * calls skip the load.
     */
    private volatile boolean hasLoadFromDB = false;

    /**
     * Set by init after mDataManager exists; addShown and updateClickInfo return without doing
     * anything until it is true.
     */
    private volatile boolean hasInit = false;

    private AdRecordManager() {
    }

    private static class SingletonHolder {
        private static final AdRecordManager INSTANCE = new AdRecordManager();
    }

    public static AdRecordManager get() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only the first call builds the database manager; later calls return at once, whatever
     * context they pass.
     */
    public void init(Context context) {
        if (hasInit) {
            return;
        }
        // The manager is set before the flag, so a show seen after init always has it.
        mDataManager = new AdShownDBManager(context);
        hasInit = true;
    }

    private void loadAdRecordFromDB() {
        if (hasLoadFromDB) {
            return;
        }
        // Reads the stored shown records for the three supported ad types. putAll replaces the
        // in-memory list of any type present in the result rather than merging with it.
        Map<String, List<AdRecord>> shownRecords = mDataManager.getShowRecordByTypes(
                AdType.INTERSTITIAL.getName(),
                AdType.REWARDED.getName(),
                AdType.BANNER.getName()
        );
        synchronized (mAdShownMap) {
            mAdShownMap.putAll(shownRecords);
        }
        hasLoadFromDB = true;
    }

    /**
     * Only the types selected by the config type get a key: CONFIG_TYPE_ALL adds all three, and
     * each specific type adds just its own. Any exception stops the filling, and the object built
     * so far is returned.
     */
    public JSONObject getFilledNotShow(AlgorithmConfigLoader.AlgorithmConfigType type) {
        JSONObject filledNotShowAds = new JSONObject();
        try {
            if (type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL
                    || type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_REWARDED) {
                filledNotShowAds.put(AdType.REWARDED.getName(), getFilledNotShowArray(AdType.REWARDED.getName()));
            }

            if (type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL
                    || type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_INTERSTITIAL) {
                filledNotShowAds.put(AdType.INTERSTITIAL.getName(), getFilledNotShowArray(AdType.INTERSTITIAL.getName()));
            }

            if (type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL
                    || type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_BANNER) {
                filledNotShowAds.put(AdType.BANNER.getName(), getFilledNotShowArray(AdType.BANNER.getName()));
            }
        } catch (Throwable ignore) {
        }
        LogUtil.i(TAG, "filledNotShowAds:" + filledNotShowAds);
        return filledNotShowAds;
    }

    /**
     * 清空本地超过过期时间的数据
     */
    public void cleanExpiredData() {
        // Does nothing before init, because the database manager does not exist yet.
        if (mDataManager != null) {
            mDataManager.deleteExpiredData();
        }
    }

    /**
     * 获取每类广告最近的 50 条广告渲染事件
     */
    public JSONObject getLatestEvents(AlgorithmConfigLoader.AlgorithmConfigType type) {
        // Initialises lazily with the application context, so callers need not have called init
        // first.
        if (!hasInit) {
            init(AppStatus.getInstance().getApplication());
        }
        // Runs before the one-time load below, so that load reads the database after its expired
        // rows are cleaned up.
        cleanExpiredData();
        if (!hasLoadFromDB) {
            loadAdRecordFromDB();
        }
        JSONObject latestEventsObj = new JSONObject();
        try {
            // Uses the same type selection as getFilledNotShow, but building each array also
            // prunes that type's in-memory history.
            if (type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL
                    || type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_REWARDED) {
                latestEventsObj.put(AdType.REWARDED.getName(), getShownJSONArray(AdType.REWARDED.getName()));
            }

            if (type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL
                    || type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_INTERSTITIAL) {
                latestEventsObj.put(AdType.INTERSTITIAL.getName(), getShownJSONArray(AdType.INTERSTITIAL.getName()));
            }

            if (type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_ALL
                    || type == AlgorithmConfigLoader.AlgorithmConfigType.CONFIG_TYPE_BANNER) {
                latestEventsObj.put(AdType.BANNER.getName(), getShownJSONArray(AdType.BANNER.getName()));
            }
        } catch (Throwable ignore) {
        }
        LogUtil.i(TAG, "latestEventsObj:" + latestEventsObj);
        return latestEventsObj;
    }

    /**
     * There is no init check here, so fills are queued even before init; the record starts in the
     * FILLED state.
     */
    public void addFilled(AdUnit adUnit) {
        AdRecord record = AdRecordFactory.createAdRecord(
                adUnit, AdRecord.AdState.FILLED);
        addFillNotShowParamsInfo(adUnit.getPlacementAdType().getName(), record);
    }

    /**
     * 记录 filled 但尚未 shown 的广告
     */
    private void addFillNotShowParamsInfo(String adType, AdRecord record) {
        // Lists are created lazily per type and appended to, so the oldest fill sits first.
        synchronized (mFilledNotShowMap) {
            List<AdRecord> list = mFilledNotShowMap.get(adType);
            if (list == null) {
                list = new ArrayList<>();
                mFilledNotShowMap.put(adType, list);
            }
            list.add(record);
        }
    }

    /**
     * 取出并移除与该 AdUnit 匹配的 filled 未 shown 记录
     */
    private AdRecord updateFilledNotShow(AdUnit adUnit) {
        synchronized (mFilledNotShowMap) {
            List<AdRecord> list = mFilledNotShowMap.get(adUnit.getPlacementAdType().getName());
            if (list == null || list.isEmpty()) {
                return null;
            }
            // Scans oldest first and removes only the first record whose ad unit id matches. Two
            // fills of the same unit are therefore consumed by two shows in fill order.
            Iterator<AdRecord> iterator = list.iterator();
            AdRecord matchedRecord = null;
            while (iterator.hasNext()) {
                AdRecord record = iterator.next();
                if (record.getAdUnitId().equals(adUnit.getAdUnitId())) {
                    matchedRecord = record;
                    iterator.remove();
                    break;
                }
            }
            return matchedRecord;
        }
    }

    public void addShown(AdUnit adUnit) {
        if (!hasInit) {
            return;
        }
        // A matched fill is converted into a shown record. Without one, a fresh SHOWN record is
        // built so the show is still counted.
        AdRecord record = updateFilledNotShow(adUnit);
        if (record == null) {
            //没有对应的 record，说明没有对应的 Filled 事件
            record = AdRecordFactory.createAdRecord(
                    adUnit, AdRecord.AdState.SHOWN);
            LogUtil.e(TAG, "can not found matched filled Ad");
        } else {
            record = AdRecordConvert.convertFilledToShownRecord(record, adUnit);
        }

        final AdRecord finalAdRecord = record;
        final String adType = adUnit.getPlacementAdType().getName();
        synchronized (mAdShownMap) {
            // Trimming happens before the append and only when size exceeds MAX_SIZE. At 50
            // records nothing is removed and the list grows to 51; at 51 the oldest goes and the
            // list returns to 51. getShownJSONArray trims back to MAX_SIZE on read.
            List<AdRecord> list = mAdShownMap.get(adType);
            if (list == null) {
                list = new ArrayList<>();
                mAdShownMap.put(adType, list);
            } else if (list.size() > MAX_SIZE) {
                //超出上限时移除最早的一条
                list.remove(0);
            }
            list.add(finalAdRecord);
        }

        // Runs on the single background thread, so database writes from this class happen one at a
        // time in submission order. The record is stored as its shown JSON, with its show id and
        // the string "false".
        ThreadUtils.runOnSingleThread(() ->
                mDataManager.insertShowRecord(adType,
                        AdRecordConvert.convertToShownJSON(finalAdRecord).toString(),
                        finalAdRecord.getAdShowId(), "false"
                ));
    }

    /**
     * A click is credited to the last element of the shown list for the unit's ad type, not
     * matched by ad unit id. The database update is likewise made per type.
     */
    public void updateClickInfo(AdUnit adUnit) {
        if (!hasInit) {
            return;
        }
        synchronized (mAdShownMap) {
            String adType = adUnit.getPlacementAdType().getName();
            if (mAdShownMap.get(adType) == null) {
                return;
            }

            List<AdRecord> list = mAdShownMap.get(adType);
            if (CheckUtil.isListNullOrEmpty(list)) {
                return;
            }
            AdRecord record = list.get(list.size() - 1);
            record.setClicked(true);
            // Queued while the lock is held, but the write itself runs later on the single
            // background thread.
            ThreadUtils.runOnSingleThread(() -> mDataManager.updateClickInfo(adType));
        }
    }

    /**
     * Prunes the stored list in place before converting it. Reading the history therefore also
     * sorts it by show time, caps it at MAX_SIZE and drops expired entries.
     */
    private JSONArray getShownJSONArray(String adType) {
        JSONArray jsonArray = new JSONArray();
        synchronized (mAdShownMap) {
            if (!mAdShownMap.containsKey(adType)) {
                return jsonArray;
            }
            List<AdRecord> records = mAdShownMap.get(adType);
            deleteInvalidData(records);
            if (records == null || records.isEmpty()) {
                return jsonArray;
            }
            for (AdRecord r : records) {
                JSONObject jsonObject = AdRecordConvert.convertToShownJSON(r);
                jsonArray.put(jsonObject);
            }
            return jsonArray;
        }
    }

    /**
     * Converts without removing anything; records leave this queue only when a matching show
     * consumes them.
     */
    private JSONArray getFilledNotShowArray(String adType) {
        synchronized (mFilledNotShowMap) {
            JSONArray jsonArray = new JSONArray();
            if (!mFilledNotShowMap.containsKey(adType)) {
                return jsonArray;
            }
            List<AdRecord> records = mFilledNotShowMap.get(adType);
            if (records == null || records.isEmpty()) {
                return jsonArray;
            }
            for (AdRecord r : records) {
                JSONObject jsonObject = AdRecordConvert.convertToFilledJSON(r);
                jsonArray.put(jsonObject);
            }
            return jsonArray;
        }
    }

    /**
     * 删除超过最大数量或者显示时间大于 36h 的本地数据
     */
    private void deleteInvalidData(List<AdRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        //将最近显示的元素放在最后避免被删除
        Collections.sort(records, (r1, r2) -> (int) (r1.getShowTs() - r2.getShowTs()));
        // Removes from the front, where the oldest shows sit after the sort: 53 records lose their
        // 3 oldest.
        while (records.size() > MAX_SIZE) {
            records.remove(0);
        }

        // Then drops every record whose show time is more than AdShownDBManager.EXPIRE_MILLIS
        // before now.
        Iterator<AdRecord> iterator = records.iterator();
        while (iterator.hasNext()) {
            AdRecord record = iterator.next();
            // Null entries are removed as well.
            if (record == null
                    || System.currentTimeMillis() - record.getShowTs() > AdShownDBManager.EXPIRE_MILLIS) {
                iterator.remove();
            }
        }

    }
}

/*
 * Holds process-wide static settings that AdEventListener reads for each event: the live day, the
 * media source, a custom event name with its live-day range and media-source tags, a list of grt
 * event names, and Facebook target names per area. Every public method synchronizes on one LOCK,
 * so readers see values that setters wrote together. The settings may arrive in any order; until
 * setLiveDay runs, sLivedDay is -1, which fails any range that starts at 0 or above. JSON array
 * strings are parsed with org.json, and parse errors are only printed.
 */
package com.dalriren.unity.adsdk.analytcs_delegate;

import android.text.TextUtils;

import com.drarania.learningsanalyze.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CustomEventHelper {
    private static final String TAG = "CustomEventHelper";
    private static final Object LOCK = new Object();
    /**
     * -1 means the live day has not been set yet.
     */
    private static int sLivedDay = -1;
    private static String sMediaSource;
    private static String sCustomGrtEventName; // af 事件 名字
    private static List<String> sGrtAFEventNameList; // grt af 事件名称列表
    private static List<FacebookPurchaseData> sFacebookPurchaseDataList; //facebook 事件
    /**
     * With sAfLivedDayRangeEnd, an inclusive range checked against sLivedDay in
     * isAfCustomGrtEvent.
     */
    private static int sAfLivedDayRangeStart;
    private static int sAfLivedDayRangeEnd;
    /**
     * When true, every media source matches; only the three-argument initCustomGrtData sets it to
     * true.
     */
    private static volatile boolean isAllCustomGrtEventChannel;
    /**
     * When null or empty, no source matches unless isAllCustomGrtEventChannel is true.
     */
    private static List<String> sMediaSourceTagList;

    public static void setMediaSource(String mediaSource) {
        synchronized (LOCK) {
            sMediaSource = mediaSource;
            LogUtil.i(TAG, "setMediaSource: " + sMediaSource);
        }
    }

    /**
     * The tag-restricted variant turns match-all mode off; if the JSON fails to parse or the array
     * is empty, sMediaSourceTagList keeps its previous value.
     */
    public static void initCustomGrtData(String eventName, String mediaSourceTagJsonArrayString, int livedDayRangeStart, int livedDayRangeEnd) {
        synchronized (LOCK) {
            sCustomGrtEventName = eventName;
            sAfLivedDayRangeStart = livedDayRangeStart;
            sAfLivedDayRangeEnd = livedDayRangeEnd;
            isAllCustomGrtEventChannel = false;
            // 媒体源标记
            try {
                JSONArray jsonArray = new JSONArray(mediaSourceTagJsonArrayString);
                if (jsonArray.length() > 0) {
                    sMediaSourceTagList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        sMediaSourceTagList.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.i(TAG, "initCustomGrtData: " + sCustomGrtEventName + " " + sAfLivedDayRangeStart + " " + sAfLivedDayRangeEnd + " " + (sMediaSourceTagList == null ? "null" : sMediaSourceTagList));
        }
    }

    /**
     * The match-all variant clears the tag list, so a later switch back to tag mode must supply
     * the tags again.
     */
    public static void initCustomGrtData(String eventName, int livedDayRangeStart, int livedDayRangeEnd) {
        synchronized (LOCK) {
            sCustomGrtEventName = eventName;
            sAfLivedDayRangeStart = livedDayRangeStart;
            sAfLivedDayRangeEnd = livedDayRangeEnd;
            isAllCustomGrtEventChannel = true;
            sMediaSourceTagList = null;

            LogUtil.i(TAG, "initCustomGrtData: " + sCustomGrtEventName + " " + sAfLivedDayRangeStart + " " + sAfLivedDayRangeEnd);

        }
    }

    public static void setLiveDay(int livedDay) {
        synchronized (LOCK) {
            sLivedDay = livedDay;
            LogUtil.i(TAG, "setLiveDay: " + sLivedDay);
        }
    }

    /**
     * A non-empty array replaces the list; an empty or unparsable string leaves the list as it
     * was.
     */
    public static void setGrtAFEventNames(String grtAFEventJsonArrayString) {
        synchronized (LOCK) {
            // grt af 事件名称
            try {
                JSONArray jsonArray = new JSONArray(grtAFEventJsonArrayString);
                if (jsonArray.length() > 0) {
                    sGrtAFEventNameList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        sGrtAFEventNameList.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.i(TAG, "setGrtAFEventNames: " + (sGrtAFEventNameList == null ? "null" : sGrtAFEventNameList));
        }
    }

    /**
     * 没有特殊要求，默认facebook 用grt_30_adsvalue_1000
     * 一些特殊区域，需要上报不同 grt_* 事件给facebook
     */

    public static void addFacebookGrtData(String area, String grtEventName) {
        synchronized (LOCK) {
            // A blank area or event name is ignored without any log.
            if (TextUtils.isEmpty(area) || TextUtils.isEmpty(grtEventName)) {
                return;
            }

            if (sFacebookPurchaseDataList == null) {
                sFacebookPurchaseDataList = new ArrayList<>();
            }

            LogUtil.i(TAG, "addFacebookGrtData: " + area + " " + grtEventName);
            // Duplicates are kept; the listener uses the first entry that matches the country, so
            // the order of calls decides which one wins.
            sFacebookPurchaseDataList.add(new FacebookPurchaseData(area, grtEventName));

        }
    }


    public static List<FacebookPurchaseData> getFacebookGrtDataList() {
        synchronized (LOCK) {
            // A copy, since callers iterate it after the lock is released.
            return sFacebookPurchaseDataList == null ? null : new ArrayList<>(sFacebookPurchaseDataList);
        }
    }

    /**
     * 是否向af 发送 自定义 grt 事件
     * <p>
     * 满足以下条件：
     * 1、sCustomGrtEventName 不为空
     * 2、在指定天范围中
     * 3、在指定的媒体源标记中
     */
    public static boolean isAfCustomGrtEvent() {
        synchronized (LOCK) {
            // Both bounds are inclusive: with start 0 and end 7, live day 7 passes, 8 fails, and
            // the default -1 fails.
            if (TextUtils.isEmpty(sCustomGrtEventName) ||
                    sLivedDay < sAfLivedDayRangeStart || sLivedDay > sAfLivedDayRangeEnd ||
                    !isInMediaSourceTag()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 判断 sMediaSource 是否在 sMediaSourceTagList 中
     */
    private static boolean isInMediaSourceTag() {
        // Reads unsynchronized fields; its only caller, isAfCustomGrtEvent, holds LOCK while it
        // runs.
        if (isAllCustomGrtEventChannel) {
            return true;
        }

        if (TextUtils.isEmpty(sMediaSource) || sMediaSourceTagList == null || sMediaSourceTagList.isEmpty()) {
            return false;
        }

        // An exact, case-sensitive String match against the tag list.
        return sMediaSourceTagList.contains(sMediaSource);
    }

    /**
     * 是否是配置的 grt 上报到 af 的事件
     */
    public static boolean isAfGrtEvent(String eventName) {
        synchronized (LOCK) {
            // A null list gives false for any name.
            return sGrtAFEventNameList != null && sGrtAFEventNameList.contains(eventName);
        }
    }

    public static String getCustomGrtEventName() {
        synchronized (LOCK) {
            // Returns null if initCustomGrtData was never called.
            return sCustomGrtEventName;
        }
    }
}

/*
 * Holds the remote rules that decide when ad config is refreshed and when interstitial or rewarded
 * shows are held back, plus the counters that apply those rules. createByJson parses the "config"
 * object into a RequestControl (show-count refresh limits and a background-time switch) and a
 * ShieldControl (how many shows to block per ad type). addShowToReqCondition counts shows toward a
 * refresh, calcShowTiming counts shows against the shield, and shouldUpdateOnFg checks time spent
 * in the background. All three read the controls that createByJson last set, and callers share one
 * instance through get().
 */
package com.minovex.adsdk.algorithm;

import android.text.TextUtils;
import android.util.Pair;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlgorithmControl {

    static class RequestControl {
        /**
         * Per ad type name, an (allowed, times) pair taken from "freqOverLimit".
         */
        private final Map<String, Pair<Boolean, Integer>> freqOverLimit = new HashMap<>();
        /**
         * An (allowed, backgroundDuration) pair in seconds; shouldUpdateOnFg converts the seconds
         * to milliseconds.
         */
        private Pair<Boolean, Long> foregroundSwitch;

        public Map<String, Pair<Boolean, Integer>> getFreqOverLimit() {
            return freqOverLimit;
        }

        public Pair<Boolean, Long> getForegroundSwitch() {
            return foregroundSwitch;
        }

        public void setForegroundSwitch(Pair<Boolean, Long> foregroundSwitch) {
            this.foregroundSwitch = foregroundSwitch;
        }

        /**
         * Only the three names in sAdTypes are read. A type without an object is left out of the
         * map. A missing "allowed" reads as false and a missing "times" as 0, and either one
         * disables that rule.
         */
        public static RequestControl createByJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            RequestControl requestControl = new RequestControl();
            if (jsonObject.has("freqOverLimit")) {
                JSONObject freqOverLimitJson = jsonObject.optJSONObject("freqOverLimit");
                if (freqOverLimitJson != null) {
                    for (String type : sAdTypes) {
                        JSONObject obj = freqOverLimitJson.optJSONObject(type);
                        if (obj != null) {
                            Pair<Boolean, Integer> pair = new Pair<>(obj.optBoolean("allowed", false), obj.optInt("times"));
                            requestControl.getFreqOverLimit().put(type, pair);
                        }
                    }
                }
            }
            if (jsonObject.has("foregroundSwitch")) {
                JSONObject foregroundSwitchJson = jsonObject.optJSONObject("foregroundSwitch");
                if (foregroundSwitchJson != null) {
                    // Left null when absent, which shouldUpdateOnFg treats as never refreshing.
                    requestControl.setForegroundSwitch(new Pair<>(foregroundSwitchJson.optBoolean("allowed", false), foregroundSwitchJson.optLong("backgroundDuration")));
                }
            }
            return requestControl;
        }
    }

    public static class ShieldControl {

        private final Map<String, Pair<Boolean, Integer>> shieldMap = new HashMap<>();

        public Map<String, Pair<Boolean, Integer>> getShieldMap() {
            return shieldMap;
        }

        /**
         * Unlike RequestControl, the per-type objects sit directly in the shield JSON.
         * calcShowTiming overwrites an entry with (false, 0) once its blocked shows are used up.
         */
        public static ShieldControl createByJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            ShieldControl shieldControl = new ShieldControl();
            for (String type : sAdTypes) {
                JSONObject obj = jsonObject.optJSONObject(type);
                if (obj != null) {
                    Pair<Boolean, Integer> pair = new Pair<>(obj.optBoolean("allowed", false), obj.optInt("times"));
                    shieldControl.getShieldMap().put(type, pair);
                }
            }
            return shieldControl;
        }
    }

    /**
     * The ad type names that both parsers read and that isSupportAdType accepts.
     */
    private static final String[] sAdTypes =
            new String[]{AdType.INTERSTITIAL.getName(), AdType.REWARDED.getName(), AdType.BANNER.getName()};

    /**
     * Shows counted per type since the last refresh trigger; shouldUpdateOnFg clears this map.
     */
    private final Map<String, Integer> reqShowCountMap = new HashMap<>();
    private RequestControl mRequestControl;
    private ShieldControl mShieldControl;
    /**
     * Shows counted per type against the shield limit.
     */
    private final Map<String, Integer> shieldCountMap = new HashMap<>();

    /**
     * Counts a show and returns true when the count reaches the configured times, then restarts
     * from zero. With times 3 the calls return false, false, true, false, false, true. A missing,
     * disallowed or non-positive rule returns false without counting.
     */
    public boolean addShowToReqCondition(String adType) {
        if (mRequestControl == null || mRequestControl.getFreqOverLimit() == null) {
            return false;
        }
        Pair<Boolean, Integer> limit = mRequestControl.getFreqOverLimit().get(adType);
        if (limit == null || !limit.first || limit.second <= 0) {
            return false;
        }
        int threshold = limit.second;

        if (isSupportAdType(adType)) {
            Integer freqCount = reqShowCountMap.get(adType);
            freqCount = freqCount == null ? 1 : (freqCount + 1);
            if (freqCount >= threshold) {
                reqShowCountMap.remove(adType);
                return true;
            } else {
                LogUtil.i("IBM", "current request count: " + freqCount + "  adType: " + adType + "  limit:" + threshold);
                reqShowCountMap.put(adType, freqCount);
            }
        }
        return false;
    }

    /**
     * Returns true when a show may go ahead. With no shield config every show passes; with a
     * missing or disabled rule the count resets and the show passes. Otherwise the first times
     * calls return false, and the next one passes and switches the rule off as (false, 0). With
     * times 2 the results are false, false, true, true, until createByJson installs a new
     * ShieldControl.
     */
    public boolean calcShowTiming(String adType) {
        if (mShieldControl == null || mShieldControl.getShieldMap().isEmpty()) {
            return true;
        }
        Pair<Boolean, Integer> limit = mShieldControl.getShieldMap().get(adType);
        if (limit == null || !limit.first || limit.second <= 0) {
            shieldCountMap.put(adType, 0);
            return true;
        }
        int threshold = limit.second;
        if (isSupportAdType(adType)) {
            Integer showCount = shieldCountMap.get(adType);
            showCount = showCount == null ? 1 : (showCount + 1);
            if (showCount > threshold) {
                shieldCountMap.put(adType, 0);
                mShieldControl.getShieldMap().put(adType, new Pair<>(false, 0));
                return true;
            } else {
                LogUtil.i("IBM", "current show count: " + showCount + "  adType: " + adType + "  limit:" + threshold);
                shieldCountMap.put(adType, showCount);
            }
        }
        return false;
    }

    private boolean isSupportAdType(String adType) {
        // Null or empty names are rejected before comparing.
        if (TextUtils.isEmpty(adType)) {
            return false;
        }
        for (String type : sAdTypes) {
            if (adType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static AlgorithmControl get() {
        return Holder.instance;
    }

    private static class Holder {
        private static final AlgorithmControl instance = new AlgorithmControl();
    }

    /**
     * Reads "requestControl" and "shieldControl" under "config". A missing section keeps the
     * previously parsed control. A null argument or a missing "config" leaves both controls
     * unchanged, since the exception is swallowed.
     */
    public void createByJson(JSONObject jsonObject) {
        try {
            JSONObject minovexAlgoJson = jsonObject.optJSONObject("config");
            if (minovexAlgoJson == null) {
                return;
            }
            JSONObject elReqJsonObject = minovexAlgoJson.optJSONObject("requestControl");
            if (elReqJsonObject != null) {
                mRequestControl = RequestControl.createByJson(elReqJsonObject);
            }
            JSONObject shieldControl = minovexAlgoJson.optJSONObject("shieldControl");
            if (shieldControl != null) {
                mShieldControl = ShieldControl.createByJson(shieldControl);
            }

        } catch (Throwable e) {
        }
    }

    //foreground switch
    public boolean shouldUpdateOnFg(long bgDuration) {
        // bgDuration is in milliseconds, while the configured duration is in seconds. With 30
        // configured, a 31000 ms stay refreshes and exactly 30000 ms does not.
        if (mRequestControl == null || mRequestControl.getForegroundSwitch() == null) {
            return false;
        }
        Pair<Boolean, Long> foregroundSwitch = mRequestControl.getForegroundSwitch();
        LogUtil.i("IBM", "background time: " + foregroundSwitch.second + "s current: " + (bgDuration / 1000) + "s");
        boolean shouldUpdateOnFg = foregroundSwitch.first && bgDuration > foregroundSwitch.second * 1000;
        // A refresh restarts the per-type request counts, so the next refresh by show count begins
        // from zero.
        if (shouldUpdateOnFg) {
            reqShowCountMap.clear();
        }
        return shouldUpdateOnFg;
    }
}

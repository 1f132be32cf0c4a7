/*
 * Holds the game's side for the load and show tests. startOnce writes the test config as the saved
 * local file, with a higher version than the bundled one. It then inits MinovexAd once and keeps
 * the instance, so later tests reuse one SDK state. addPlan appends one plan per case and points
 * placementDefaultConf at it. listener() records callbacks into mCalls, and idle, logs and count
 * let tests step the main looper and read log lines.
 */
package com.minovex.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalriren.unity.adsdk.analytcs_delegate.AdEventListener;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.utils.FileUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's side for the load/show tests: a config with one placement per case, MinovexAd.init
 * with the game's AdEventListener, listeners that record their calls, and the log lines of the
 * stand-in network ("AdNetwork") and of the analytics platforms ("AnalyzeManager").
 */
public class AdLoadTestSupport {
    /**
     * Null until the first startOnce call.
     */
    private static AdLoadTestSupport sStarted;

    public final AdTestSupport mServers;
    /**
     * A thread-safe list, so callbacks can record while a test reads it.
     */
    public final List<String> mCalls = new CopyOnWriteArrayList<>();

    public AdLoadTestSupport() throws Exception {
        mServers = new AdTestSupport();
        // 304 from the config endpoint keeps the saved test config in use.
        mServers.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(304));
    }

    /** The SDK keeps its state for the process: the game starts, with the test config, once. */
    public static AdLoadTestSupport startOnce() throws Exception {
        if (sStarted == null) {
            sStarted = new AdLoadTestSupport();
            // Saved before init, so init reads this config rather than only the bundled one.
            saveTestConfig();
            sStarted.init();
        }
        return sStarted;
    }

    /** The bundled config plus splash, MREC and one placement per group loader, saved as newer. */
    public static void saveTestConfig() throws Exception {
        // Version 2 is above the bundled 1, so the saved copy is chosen over the bundled file.
        JSONObject config = AdTestSupport.shippedConfig().put("versionCode", 2);
        // Banner units name their paying network, whose refresh interval overrides the default.
        JSONArray banner = config.getJSONArray("planList").getJSONObject(2).getJSONArray("optionAdUnits");
        for (int i = 0; i < banner.length(); i++) {
            banner.getJSONObject(i).put("paymentNetwork", "admob");
        }
        // facebook is added to networkConfig so bid-b, a facebook unit, can be used.
        config.getJSONArray("networkConfig").put(new JSONObject("{requestNetwork:facebook,appId:fb-app}"));
        addPlan(config, "splash_main", "splash", "[{adUnitId:sp-1,adType:splash,idType:waterfall,requestNetwork:admob,price:2}]");
        // An MREC placement: native type, but its unit keeps its own adType banner.
        addPlan(config, "mrec_main", "native", "[{adUnitId:mr-1,adType:banner,idType:waterfall,requestNetwork:admob,price:2}]");
        // Prices 3, 5 and 4 are out of list order, so the waterfall's price order (wf-b, wf-c,
        // wf-a) differs from the priority order.
        addPlan(config, "wf_test", "reward", "[{adUnitId:wf-a,idType:waterfall,requestNetwork:admob,price:3},"
                + "{adUnitId:wf-b,idType:waterfall,requestNetwork:admob,price:5},{adUnitId:wf-c,idType:waterfall,requestNetwork:admob,price:4}]");
        // Each bidding unit has a bidFloor; bid-c's floor of 3 is the one AdGroupLoaderTest bids
        // under.
        addPlan(config, "bid_test", "reward", "[{adUnitId:bid-a,idType:bidding,requestNetwork:admob,price:3,bidFloor:2},"
                + "{adUnitId:bid-b,idType:bidding,requestNetwork:facebook,price:5,bidFloor:1},{adUnitId:bid-c,idType:bidding,requestNetwork:admob,price:4,bidFloor:3}]");
        addPlan(config, "max_test", "reward", "[{adUnitId:max-a,idType:mediation,requestNetwork:applovinmax,price:3},"
                + "{adUnitId:max-b,idType:mediation,requestNetwork:applovinmax,price:2}]");
        addPlan(config, "msp_test", "interstitial", "[{adUnitId:msp-a,idType:mediation,requestNetwork:msp,price:3}]");
        addPlan(config, "s2s_test", "reward", "[{adUnitId:s2s-a,idType:s2s,requestNetwork:learnings,price:3}]");
        FileUtils.saveLocalFile(AdTestSupport.localConfigFile(), config.toString());
    }

    /**
     * Gives each unit its own adType, or else the placement type, plus groupName g and a priority
     * by position from 1. It then adds plan p_<placement> and maps the placement to it in
     * placementDefaultConf.
     */
    private static void addPlan(JSONObject config, String placement, String type, String units) throws Exception {
        JSONArray adUnits = new JSONArray(units);
        for (int i = 0; i < adUnits.length(); i++) {
            JSONObject unit = adUnits.getJSONObject(i);
            unit.put("adType", unit.optString("adType", type)).put("groupName", "g").put("priority", i + 1);
        }
        config.getJSONArray("planList").put(new JSONObject().put("planId", "p_" + placement)
                .put("placementName", placement).put("placementType", type).put("optionAdUnits", adUnits));
        config.getJSONObject("placementDefaultConf").put(placement, "p_" + placement);
    }

    /** The game's start: its activity is up, then MinovexAd.init with its event listener. */
    public void init() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Holder set by whichever callback runs; null means init has not answered yet.
        Boolean[] result = new Boolean[1];
        MinovexAd.init(new AdInitParameter.Builder(AdTestSupport.context()).setProductionId("p1")
                .setDefaultConfigFileName(AdTestSupport.CONFIG_FILE)
                .setAdEventListener(new AdEventListener()).build(), new IInitListener() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onError(AdError error) {
                result[0] = false;
            }
        });
        // Blocks until a callback has run, then turns an init error into an AssertionError.
        AdTestSupport.waitFor(() -> result[0] != null);
        if (!result[0]) {
            throw new AssertionError("init failed");
        }
    }

    /** Records "placement callback arg" for each call. */
    public IADListener listener(String placement) {
        // onRewardedVideoCompleted records the ad unit id in place of the platform.
        return new IADListener() {
            public void onADLoaded(String platform) {
                mCalls.add(placement + " onADLoaded " + platform);
            }

            public void onError(String platform, AdError error) {
                mCalls.add(placement + " onError " + platform);
            }

            public void onADShow(String platform) {
                mCalls.add(placement + " onADShow " + platform);
            }

            public void onADClick(String platform) {
                mCalls.add(placement + " onADClick " + platform);
            }

            public void onADClose(String platform) {
                mCalls.add(placement + " onADClose " + platform);
            }

            public void onRewardedVideoCompleted(String adUnitId) {
                mCalls.add(placement + " onRewardedVideoCompleted " + adUnitId);
            }
        };
    }

    /** Runs the main thread's work due within the given time. */
    public static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs each task due by then;
        // idle(0) runs only work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Messages logged under the tag since the last ShadowLog.clear(), containing the text. */
    public static List<String> logs(String tag, String text) {
        // Matches anywhere in the message, not only at its start.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.contains(text)).collect(Collectors.toList());
    }

    public static long count(String tag, String text) {
        return logs(tag, text).size();
    }
}

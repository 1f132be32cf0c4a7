/*
 * A JUnit test under Robolectric starts the Unity launcher activity and then calls the game-facing
 * Android entry points in a fixed order: analytics, ads, ad config, purchases on two stores,
 * survey, WebView renderer, user tags and AB test. Each step prints the calls' return values and a
 * filtered slice of the captured Android log. The steps share process-wide state. The ShadowLog
 * buffer is cleared by every print helper, so each section shows only its own lines. The
 * HttpsFixUtil.KEY_API_BASE system property is repointed at a local MockWebServer per step. The
 * app's files dir holds the saved ad config. After each call the main looper is idled, or polled
 * through waitFor, so that posted callbacks run before output is read.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dalriren.unity.adsdk.analytcs_delegate.AdEventListener;
import com.dalriren.unity.adsdk.analytcs_delegate.CustomEventHelper;
import com.drarania.unity.analytics.GameAnalytics;
import com.drarania.unity.usertag.LearningsUserTagBridge;
import com.drarania.usertag.R;
import com.drarania.usertag.UserTagDebugActivity;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.listener.BuyCallback;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.PurchaseDataListener;
import com.drarania.unity.abtest.AbTestBridge;
import com.elvavik.mysterytown.surveymonkeybridge.SurveyMonkeyBridge;
import com.elvavik.mysterytown.surveymonkeybridge.UnityStatusChecker;
import com.fyber.inneractive.sdk.measurement.tracker.c;
import com.fyber.inneractive.sdk.measurement.tracker.f;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.config.remote.HttpsFixUtil;
import com.minovex.adsdk.utils.FileUtils;
import com.minovex.adsdk.core.AdGroup;
import com.minovex.adsdk.core.AdGroupType;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.utils.ConfigUtils;
import com.minovex.adsdk.utils.IBMUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: starts the app under Robolectric and calls the Android entry points as
 * the game's scripts do, printing what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Every line the test prints goes through here, and the "[example] " prefix keeps it apart
     * from other console output.
     */
    private static void print(String what) {
        System.out.println("[example] " + what);
    }

    /** Prints the log lines written since the last call (Unity messages among them). */
    private static void printLogs() {
        // ShadowLog holds every android.util.Log call made in the test process. The buffer is read
        // whole and then cleared, so the next caller starts from an empty log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Lines with these two tags are not printed, but the clear below still removes them.
            if (item.tag.equals("LifecycleMonitor") || item.tag.equals("OverlayConfig")) {
                continue;
            }
            print("  " + item.tag + ": " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void run() throws Exception {
        // setup() drives the activity through its create-to-resume lifecycle. This comes first
        // because later steps create views from, and start screens through,
        // UnityPlayer.currentActivity.
        print("start: launcher activity " + Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        printLogs();

        // The order matters. ads writes a saved ad config that adConfig deletes before its own
        // init. purchase reuses the single PurchaseDispatcher for both stores. abtest runs last
        // and clears the API base property that earlier steps keep repointing.
        analytics();
        ads();
        adConfig();
        purchase(PurchaseInitParameter.Store.GOOGLE);
        purchase(PurchaseInitParameter.Store.AMAZON);
        survey();
        renderer();
        userTags();
        abtest();
    }

    private void analytics() {
        // This is read before any analytics setter below runs, so it shows the attribution data
        // held at start.
        print("analytics: attribution data kept " + GameAnalytics.getAfConversionData());
        // The media source set here is the same one listed in the JSON array given to
        // initCustomGrtData on the next line.
        CustomEventHelper.setMediaSource("googleadwords_int");
        CustomEventHelper.initCustomGrtData("grt_af_custom", "[\"googleadwords_int\"]", 0, 7);
        CustomEventHelper.setLiveDay(3);
        CustomEventHelper.setGrtAFEventNames("[\"grt_10_adsvalue_1000\"]");
        CustomEventHelper.addFacebookGrtData("BR", "grt_7_adsvalue_500");
        AdEventListener listener = new AdEventListener();
        // The event property is set on a listener instance that is created here and reused for all
        // four sends below.
        listener.setEventProperty(bridgeContext(), "adAbTestTag", "B");
        printLogs();
        // One Bundle (currency USD, value 0.02) is reused for every event, so only the event name
        // differs between the four sends.
        Bundle revenue = new Bundle();
        revenue.putString("currency", "USD");
        revenue.putDouble("value", 0.02);
        // The first name is the one registered through setGrtAFEventNames, the second is not, and
        // the last two are general names. Logs are printed after each send, so every event's
        // output sits under its own header line.
        for (String event : new String[] {"grt_10_adsvalue_1000", "grt_20_adsvalue_2000", "ad_impression", "level_up"}) {
            print("analytics: sendEvent " + event);
            listener.sendEvent(bridgeContext(), event, revenue);
            printLogs();
        }
    }

    /**
     * The ad SDK as the game drives it: a load asked for before init, init with the game's event
     * listener (config and price servers on this machine), then every format loaded and shown,
     * banner and native into views of the player activity.
     */
    private void ads() throws Exception {
        MockWebServer servers = new MockWebServer();
        // Routing is by a substring of the request path, so any URL containing "/adprice/" gets
        // the price body, whatever its version segment.
        servers.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // No newer config; one updated price.
                return request.getPath().contains("/adprice/")
                        ? new MockResponse().setBody("{\"data\":[{\"adUnitId\":\"in-wf-2\",\"ecpm\":2.5}]}")
                        : new MockResponse().setResponseCode(304);
            }
        });
        servers.start();
        // The SDK is pointed at the local server by setting this property to the server's root URL
        // before init.
        System.setProperty(HttpsFixUtil.KEY_API_BASE, servers.url("/").toString());
        // The config an earlier session saved: the bundled one plus splash and MREC placements.
        JSONObject config = new JSONObject(FileUtils.readAssetFileContent(bridgeContext(), "minovex_ad_config.json"));
        // versionCode becomes 2, and splash_main and mrec_main are mapped to plan ids p_splash and
        // p_mrec. The two plans appended next must carry those same planId values.
        config.put("versionCode", 2).getJSONObject("placementDefaultConf").put("splash_main", "p_splash").put("mrec_main", "p_mrec");
        // org.json's parser accepts the unquoted keys and values in these literals. The MREC plan
        // has placement type native with a banner ad unit, which is why it gets a 300x250 banner
        // size and is shown through showNative.
        config.getJSONArray("planList").put(new JSONObject("{planId:p_splash,placementName:splash_main,placementType:splash,optionAdUnits:"
                + "[{adUnitId:sp-1,adType:splash,groupName:wf,idType:waterfall,priority:1,requestNetwork:admob,price:2}]}"))
                .put(new JSONObject("{planId:p_mrec,placementName:mrec_main,placementType:native,optionAdUnits:"
                + "[{adUnitId:mr-1,adType:banner,groupName:wf,idType:waterfall,priority:1,requestNetwork:admob,price:2}]}"));
        // The config is written before init, at the saved-config path under the files dir.
        // adConfig deletes this same file later.
        FileUtils.saveLocalFile(new File(bridgeContext().getFilesDir(), "learnings_ad_config/v6.0/ad_config.json"), config.toString());

        String[] placements = {"reward_main", "inter_main", "splash_main", "banner_main", "native_main", "mrec_main"};
        // This load is called before init on purpose, and nothing waits on its outcome.
        MinovexAd.load("reward_main");
        // A one-element array is used because the anonymous listener can only write to an
        // effectively final local. Both callbacks set it, so waitFor ends on success and on error
        // alike.
        boolean[] started = new boolean[1];
        MinovexAd.init(new AdInitParameter.Builder(bridgeContext()).setProductionId("mysterytown")
                .setDefaultConfigFileName("minovex_ad_config.json").setAdEventListener(new AdEventListener()).build(),
                new IInitListener() {
                    public void onSuccess() {
                        print("ads: init onSuccess");
                        started[0] = true;
                    }

                    public void onError(AdError error) {
                        print("ads: init onError " + error);
                        started[0] = true;
                    }
                });
        waitFor(() -> started[0]);
        // The MREC size is set after init and before that placement is loaded in the loop below.
        MinovexAd.setBannerSize("mrec_main", new BannerSize(300, 250));
        for (String placement : placements) {
            // The listener is registered before each load so that the load's onADLoaded or onError
            // line is printed.
            MinovexAd.registerListener(placement, printingListener(placement));
            MinovexAd.load(placement);
        }
        // isReady is polled with a fixed scene and id. If some placement never becomes ready,
        // waitFor stops after its 500 rounds and the step carries on regardless.
        waitFor(() -> Arrays.stream(placements).allMatch(p -> MinovexAd.isReady(p, "home", "r1")));
        printAdLogs();

        MinovexAd.muteAd(true);
        for (String placement : new String[]{"reward_main", "inter_main", "splash_main"}) {
            // Each full-screen format is shown twice back to back, printing both return values.
            // The main looper is not idled in between, so callbacks posted by the first show have
            // not run when the second is asked for.
            print("ads: show " + placement + " -> " + MinovexAd.show(placement, "level_end", "s-" + placement));
            print("ads: show again at once -> " + MinovexAd.show(placement, "level_end", "s-again"));
            // Idling runs the callbacks the shows posted to the main thread, so printAdLogs sees
            // their log lines.
            shadowOf(Looper.getMainLooper()).idle();
            printAdLogs();
        }
        // Three plain FrameLayouts are created on the player activity. The show calls place the ad
        // view inside each, which is read back below as child 0.
        FrameLayout bannerView = new FrameLayout(UnityPlayer.currentActivity);
        FrameLayout nativeView = new FrameLayout(UnityPlayer.currentActivity);
        FrameLayout mrecView = new FrameLayout(UnityPlayer.currentActivity);
        print("ads: showBanner -> " + MinovexAd.showBanner("banner_main", bannerView, "home"));
        print("ads: showNative -> " + MinovexAd.showNative("native_main", nativeView, "shop", "n1"));
        print("ads: showNative (MREC) -> " + MinovexAd.showNative("mrec_main", mrecView, "shop", "m1"));
        // The content description of each container's first child identifies which ad view landed
        // in it.
        print("ads: views hold " + bannerView.getChildAt(0).getContentDescription() + ", "
                + nativeView.getChildAt(0).getContentDescription() + ", " + mrecView.getChildAt(0).getContentDescription());
        printAdLogs();
        // Advancing the main looper's clock by 30 seconds runs every delayed task due within that
        // window. The following print line says banner refreshes happen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        print("ads: 30 s later, the banners refresh");
        printAdLogs();
        // Only the two banner-sized placements are destroyed. Idling afterwards runs the
        // main-thread work posted by destroy before the child counts are read.
        MinovexAd.destroy("banner_main");
        MinovexAd.destroy("mrec_main");
        shadowOf(Looper.getMainLooper()).idle();
        print("ads: destroyed, banner views hold " + bannerView.getChildCount() + " and " + mrecView.getChildCount() + " views");
        printAdLogs();
        servers.shutdown();
    }

    /**
     * Ad config: a fresh start of the ad SDK on the shipped config (the saved copy removed), with
     * the stand-in config, price and algorithm servers on this machine; the config server sends a
     * newer config that puts the user in the algorithm flow domain, which updateAdConfig applies.
     */
    private void adConfig() throws Exception {
        // This is the file ads() wrote. Deleting it makes this init start from the bundled asset.
        File saved = new File(bridgeContext().getFilesDir(), "learnings_ad_config/v6.0/ad_config.json");
        saved.delete();
        // The newer config is a copy of the bundled asset, so it differs from the shipped one only
        // in versionCode 2 and the bucket value set on the next line.
        JSONObject newer = new JSONObject(FileUtils.readAssetFileContent(bridgeContext(), "minovex_ad_config.json"))
                .put("versionCode", 2);
        newer.getJSONObject("abTestParams").getJSONArray("flow_domain").getJSONObject(0)
                .getJSONArray("flow_domain_buckets").getJSONObject(0).put("value", "algorithm");
        // Replies are keyed by exact encoded path, which excludes any query string. The p1 in the
        // paths matches setProductionId below, and any unlisted path gets a 404.
        Map<String, String> replies = new HashMap<>();
        replies.put("/adconfig/v6/production/p1/strategies", new JSONObject().put("data", newer).toString());
        // The price reply sets in-wf-2 to 9.5, the value the waitFor further down looks for.
        replies.put("/adconfig/v6.2/adprice/production/p1", "{\"data\":[{\"adUnitId\":\"in-wf-2\",\"ecpm\":9.5}]}");
        // The algorithm query reply carries tag algo_tag and one plan, algo_p1, which places ad
        // unit algo-in-1 on inter_main with an admob app id.
        replies.put("/v1/ibm/ads/config/query", "{\"status\":{\"code\":0},\"data\":{\"adAbTestTag\":\"algo_tag\","
                + "\"placements\":[{\"planId\":\"algo_p1\",\"plan\":{\"placementName\":\"inter_main\",\"placementType\":\"interstitial\","
                + "\"optionAdUnits\":[{\"adUnitId\":\"algo-in-1\",\"adType\":\"interstitial\",\"idType\":\"waterfall\",\"requestNetwork\":\"admob\"}]}}],"
                + "\"networkConfig\":[{\"requestNetwork\":\"admob\",\"appId\":\"admob-app\"}]}}");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                // Each request is printed, so the output lists which endpoints init and
                // updateAdConfig hit, in arrival order.
                print("adconfig: server got " + request.getMethod() + " " + path);
                return replies.containsKey(path) ? new MockResponse().setBody(replies.get(path)) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty(HttpsFixUtil.KEY_API_BASE, server.url("/").toString());
        System.setProperty(IBMUtils.KEY_ALGORITHM_SECRET, "example-secret");

        // result stays null until one of the two callbacks fills it, and waitFor ends on either.
        String[] result = new String[1];
        MinovexAd.init(new AdInitParameter.Builder(bridgeContext()).setProductionId("p1")
                .setDefaultConfigFileName("minovex_ad_config.json").build(), new IInitListener() {
            @Override
            public void onSuccess() {
                result[0] = "onSuccess";
            }

            @Override
            public void onError(AdError error) {
                result[0] = "onError " + error;
            }
        });
        waitFor(() -> result[0] != null);
        print("adconfig: init " + result[0] + ", config type " + AdConfigManager.get().getConfigType());
        printPlacements();
        // The saved file reappearing marks that the remote config reply has been stored.
        waitFor(() -> saved.exists());
        print("adconfig: remote config saved, version 2; in use: " + ConfigUtils.getAdVersionCode());
        AdGroup waterfall = DataRepository.get().getPlacementAdUnit("inter_main").getAdGroupMap().get(AdGroupType.WATERFALL);
        // The group is re-sorted on every poll because the price reply can be applied after the
        // first check. The loop ends once the front unit has ecpm 9.5. The exact double comparison
        // works because 9.5 is exactly representable.
        waitFor(() -> {
            waterfall.getLastAdGroup().sortByPrice();
            return waterfall.getLastAdGroup().getAdUnits().get(0).getEcpm() == 9.5;
        });
        for (AdUnit unit : waterfall.getLastAdGroup().getAdUnits()) {
            print("adconfig: price applied, inter_main waterfall " + unit.getAdUnitId() + " ecpm " + unit.getEcpm());
        }
        // algo-in-1 appears only in the algorithm query reply, so its presence in the repository
        // shows that reply has been applied.
        MinovexAd.updateAdConfig();
        waitFor(() -> DataRepository.get().getAdUnit("algo-in-1") != null);
        print("adconfig: updateAdConfig in the algorithm flow domain, config type " + AdConfigManager.get().getConfigType()
                + ", version " + ConfigUtils.getAdVersionCode() + ", tag " + DataRepository.get().getABTestTag());
        printPlacements();
        server.shutdown();
        printLogs();
    }

    private static void printPlacements() {
        // A TreeSet sorts placement ids alphabetically, so the printed order does not depend on
        // the repository's collection order.
        for (String placement : new TreeSet<>(DataRepository.get().getAllPlacementIds())) {
            StringBuilder units = new StringBuilder();
            for (AdUnit unit : DataRepository.get().getPlacementAdUnit(placement).getAdUnits()) {
                // Each unit prints as id(group type name, plan id), for example " algo-in-1(<group
                // name>, plan algo_p1)" after the update.
                units.append(' ').append(unit.getAdUnitId()).append('(').append(unit.getAdGroupType().getName())
                        .append(", plan ").append(unit.getPlanId()).append(')');
            }
            print("adconfig: placement " + placement + ":" + units);
        }
    }


    /**
     * A new listener per placement captures the placement name, so every callback line says which
     * placement it came from.
     */
    private static IADListener printingListener(String placement) {
        return new IADListener() {
            public void onADLoaded(String platform) {
                print("ads: " + placement + " onADLoaded " + platform);
            }

            public void onError(String platform, AdError error) {
                print("ads: " + placement + " onError " + platform + " " + error);
            }

            public void onADShow(String platform) {
                print("ads: " + placement + " onADShow " + platform);
            }

            public void onADClick(String platform) {
                print("ads: " + placement + " onADClick " + platform);
            }

            public void onADClose(String platform) {
                print("ads: " + placement + " onADClose " + platform);
            }

            public void onRewardedVideoCompleted(String adUnitId) {
                print("ads: " + placement + " onRewardedVideoCompleted " + adUnitId);
            }
        };
    }

    /** The stand-in network's lines, and the analytics lines (Firebase only, key fields). */
    private static void printAdLogs() {
        // The lookbehind needs each key to follow "{" or a space. In "{win_ad_unit_id=u1,
        // ad_unit_id=u2}" both keys match whole, while the "ad_unit_id" inside "win_ad_unit_id" is
        // not matched a second time. A value runs up to the next comma or closing brace.
        Pattern fields = Pattern.compile("(?<=[{ ])(win_ad_unit_id|ad_unit_id|placement_id|position|show_id|value|currency|error_msg)=([^,}]*)");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Lines tagged AdNetwork are printed in full. Analytics lines are printed only when
            // they start with "Firebase ", and are then cut down to the event name plus the listed
            // fields.
            if (item.tag.equals("AdNetwork")) {
                print("  AdNetwork: " + item.msg);
            } else if (item.tag.equals("AnalyzeManager") && item.msg.startsWith("Firebase ")) {
                // "Firebase " is 9 characters, so searching for a space from index 9 finds the one
                // after the event name. For example, "Firebase ad_impression {value=0.02,
                // currency=USD}" prints as "Firebase ad_impression value=0.02 currency=USD".
                StringBuilder line = new StringBuilder(item.msg.substring(0, item.msg.indexOf(' ', 9)));
                Matcher matcher = fields.matcher(item.msg);
                while (matcher.find()) {
                    line.append(' ').append(matcher.group());
                }
                print("  Analytics: " + line);
            }
        }
        // Lines with other tags are never printed, but they are cleared here too.
        ShadowLog.clear();
    }

    /** Runs the main looper and lets the SDK's threads work until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before every round, so one that already holds costs nothing.
        // After 500 rounds the loop stops without an error and the caller goes on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Each round posts a countdown task through ThreadUtils.runOnSingleThread and waits at
            // most 10 seconds for it before idling the main looper.
            CountDownLatch drained = new CountDownLatch(1);
            ThreadUtils.runOnSingleThread(drained::countDown);
            drained.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Both stores: init, products, an unpaid buy, an unknown id, the owned purchases. */
    private void purchase(PurchaseInitParameter.Store store) {
        // The prefix carries the store name, so the two runs' lines can be told apart.
        String name = "purchase " + store + ": ";
        // The same dispatcher from get() serves both stores, so the global callback set here
        // replaces the one from the previous call.
        PurchaseDispatcher dispatcher = PurchaseDispatcher.get();
        dispatcher.setPurchaseCallback(data -> print(name + "global listener " + data));
        // Four product ids are declared across three types, with two of them in the entitled list.
        dispatcher.init(new PurchaseInitParameter(bridgeContext())
                .setStore(store)
                .setConsumableProductList(Arrays.asList("gems_100"))
                .setEntitledProductList(Arrays.asList("no_ads", "not_in_store"))
                .setSubscriptionProductList(Arrays.asList("vip_weekly"))
                .setConnectedCallback(new ConnectedCallback() {
                    @Override
                    public void onSuccess() {
                        print(name + "init success");
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        print(name + "init failed " + error);
                    }
                }));
        // Idling runs the connection callbacks posted to the main thread before products are added
        // or printed.
        shadowOf(Looper.getMainLooper()).idle();
        if (store == PurchaseInitParameter.Store.AMAZON) {
            // Amazon loads only the products the game adds.
            dispatcher.addProducts(ProductData.ProductType.ENTITLED, Arrays.asList("gems_100", "no_ads", "vip_weekly"), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(name + "products " + ProductDataManager.get().getAllProductData().values());
        // Each buy is followed by an idle, so that buy's callback line prints before the next buy
        // starts.
        for (String productId : new String[] {"gems_100", "not_in_store"}) {
            dispatcher.buy(new PurchaseDispatcher.BuyParams(UnityPlayer.currentActivity, productId).setBuyCallback(new BuyCallback() {
                @Override
                public void onSuccess(PurchaseData purchaseData) {
                    print(name + "buy " + productId + " success " + purchaseData);
                }

                @Override
                public void onFail(PurchaseError error) {
                    print(name + "buy " + productId + " failed " + error);
                }
            }));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Owned purchases are queried only after both buys have been attempted.
        dispatcher.queryAllPurchases(new PurchaseDataListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList) {
                print(name + "owned " + purchaseDataList);
            }

            @Override
            public void onFail(PurchaseError error) {
                print(name + "query failed " + error);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Only the "Firebase iap_purchase" lines are printed, and the clear below drops everything
        // else logged in this step.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyzeManager")) {
            if (item.msg.startsWith("Firebase iap_purchase")) {
                print("  AnalyzeManager: " + item.msg);
            }
        }
        ShadowLog.clear();
    }

    private void abtest() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only one response is queued, and it answers the first request the server receives. Every
        // group spans start 0 to end 99, so any bucket in 0..99 falls in it. Strategies 300 and
        // 200 both set daily_reward, and 300 is bound to group_id vip.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"versionCode\":2,\"abTestParams\":{\"v6_strategy\":["
                + "{\"id\":\"100\",\"groups\":[{\"tag\":\"100_new\",\"start\":0,\"end\":99,\"params\":{\"shop_layout\":\"c\"}}]},"
                + "{\"id\":\"300\",\"type\":\"strategy\",\"group_id\":\"vip\",\"groups\":[{\"tag\":\"300_vip\",\"start\":0,\"end\":99,\"params\":{\"daily_reward\":200}}]},"
                + "{\"id\":\"200\",\"type\":\"strategy\",\"groups\":[{\"tag\":\"200_all\",\"start\":0,\"end\":99,\"params\":{\"daily_reward\":100}}]}]}}}"));
        System.setProperty(HttpsFixUtil.KEY_API_BASE, server.url("/").toString());
        print("abtest: init with the shipped ab_default_config.json, AB server at " + server.url("/"));
        // The getters right after init run before this method has waited for any remote reply.
        AbTestBridge.init("{\"showLog\":false,\"updateByAccountId\":true,\"productionId\":\"p1\","
                + "\"defaultConfigFileName\":\"ab_default_config.json\",\"dyeing\":true,\"filterGroupKeyList\":[]}");
        print("abtest: getExperimentValue(shop_layout) = " + AbTestBridge.getExperimentValue("shop_layout"));
        print("abtest: getAllExperiments = " + AbTestBridge.getAllExperiments()
                + ", getAllPublishExperiments = " + AbTestBridge.getAllPublishExperiments());
        print("abtest: getAllTag = " + AbTestBridge.getAllTag() + ", getFlowDomainResult = " + AbTestBridge.getFlowDomainResult()
                + ", getExtraInfo(shop_layout) = " + AbTestBridge.getExtraInfo("shop_layout"));
        printLogs();
        // takeRequest waits up to 5 seconds for the request made after init and prints its request
        // line.
        print("abtest: remote AB config request " + server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        // This polls up to 500 times, 10 ms apart, for a UnityPlayer log line containing
        // OnRemoteConfigResult. The log is not cleared inside the loop, so the printLogs after it
        // shows everything logged while waiting.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("UnityPlayer").stream()
                .noneMatch(l -> l.msg.contains("OnRemoteConfigResult")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        printLogs();
        // Group id vip matches the group_id of strategy 300 in the queued config.
        AbTestBridge.setGroupIdAndCountry("vip", "de");
        printLogs();
        print("abtest: getGroupId = " + AbTestBridge.getGroupId() + ", getCountry = " + AbTestBridge.getCountry());
        // The value is read, but not used, before dyeingTag is called on the same key.
        AbTestBridge.getExperimentValue("shop_layout");
        AbTestBridge.dyeingTag("shop_layout");
        shadowOf(Looper.getMainLooper()).idle();
        print("abtest: after dyeingTag(shop_layout) getDyeingTag = " + AbTestBridge.getDyeingTag()
                + ", getAllDyeingTimes = " + AbTestBridge.getAllDyeingTimes());
        printLogs();
        // Clearing the property leaves no API base pointing at the server being shut down.
        System.clearProperty(HttpsFixUtil.KEY_API_BASE);
        server.shutdown();
    }

    private void survey() {
        print("survey: start SurveyMonkeyBridge with collectorHash and userId");
        Intent intent = new Intent().putExtra("collectorHash", "EXAMPLE_HASH").putExtra("userId", "player-1");
        // The collectorHash and userId extras reach the bridge activity through its starting
        // intent.
        SurveyMonkeyBridge bridge = Robolectric.buildActivity(SurveyMonkeyBridge.class, intent).setup().get();
        // The bridge starts its survey screen for a result, and Robolectric records that intent,
        // which is read back here.
        Intent surveyScreen = shadowOf(bridge).getNextStartedActivityForResult().intent;
        print("survey: screen started " + surveyScreen.getComponent().getShortClassName()
                + " " + surveyScreen.getExtras());
        // receiveResult delivers RESULT_OK and the respondent JSON to the bridge, as if the survey
        // screen had returned.
        shadowOf(bridge).receiveResult(surveyScreen, Activity.RESULT_OK,
                new Intent().putExtra("smRespondent", "{\"completion_status\":\"completed\",\"respondent_id\":\"42\"}"));
        print("survey: bridge finishing=" + bridge.isFinishing());
        UnityStatusChecker.onUnityActivated();
        printLogs();
    }

    private void renderer() {
        f tracker = new f();
        // The call gets a WebView built on the application context and a null second argument. The
        // boolean it returns and the tracker's renderProcessGone field are printed side by side.
        boolean handled = new c(tracker).onRenderProcessGone(new WebView(bridgeContext()), null);
        print("renderer gone: handled=" + handled + " tracker told=" + tracker.renderProcessGone);
        printLogs();
    }

    private void userTags() {
        // Each call goes through userTag, so its label, the main-thread work it posted and its log
        // lines are printed together.
        userTag("init", LearningsUserTagBridge::init);
        userTag("setAfData", () -> LearningsUserTagBridge.setAfData(
                "{\"media_source\":\"googleadwords_int\",\"af_status\":\"Non-organic\",\"campaign\":\"spring\"}"));
        // The level tag is added here and removed two calls later.
        userTag("addLocalTag level=12", () -> LearningsUserTagBridge.addLocalTag("level", "12"));
        userTag("addLocalListTag chapters", () -> LearningsUserTagBridge.addLocalListTag("chapters", "[\"harbor\",\"mansion\"]"));
        userTag("removeLocalTag level", () -> LearningsUserTagBridge.removeLocalTag("level"));
        userTag("setUserId player-1", () -> LearningsUserTagBridge.setUserId("player-1"));
        userTag("openDebugView", LearningsUserTagBridge::openDebugView);
        // openDebugView starts an activity from the player activity. Its recorded intent is reused
        // to build the debug screen on the next line.
        Intent debug = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(UserTagDebugActivity.class, debug).setup().get();
        print("user tags: debug screen " + ((TextView) screen.findViewById(R.id.tv_userId)).getText()
                + ", " + ((TextView) screen.findViewById(R.id.tv_installTime)).getText());
    }

    private void userTag(String what, Runnable call) {
        print("user tags: " + what);
        call.run();
        // Idling before printing lets callbacks the call posted to the main thread log first.
        shadowOf(Looper.getMainLooper()).idle();
        printLogs();
    }

    private static android.content.Context bridgeContext() {
        // The Robolectric application serves as the context for every SDK call and for the files
        // dir paths.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}

package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalriren.unity.adsdk.analytcs_delegate.AdEventListener;
import com.dalriren.unity.adsdk.analytcs_delegate.CustomEventHelper;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.listener.BuyCallback;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.PurchaseDataListener;
import com.drarania.unity.analytics.GameAnalytics;
import com.drarania.unity.usertag.LearningsUserTagBridge;
import com.drarania.usertag.R;
import com.drarania.usertag.UserTagDebugActivity;
import com.drarania.unity.abtest.AbTestBridge;
import com.elvavik.mysterytown.surveymonkeybridge.SurveyMonkeyBridge;
import com.elvavik.mysterytown.surveymonkeybridge.UnityStatusChecker;
import com.fyber.inneractive.sdk.measurement.tracker.c;
import com.fyber.inneractive.sdk.measurement.tracker.f;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Plays the game's part: starts the app under Robolectric and calls the Android entry points as
 * the game's scripts do, printing what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String what) {
        System.out.println("[example] " + what);
    }

    /** Prints the log lines written since the last call (Unity messages among them). */
    private static void printLogs() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("LifecycleMonitor") || item.tag.equals("OverlayConfig")) {
                continue;
            }
            print("  " + item.tag + ": " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void run() throws Exception {
        print("start: launcher activity " + Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        printLogs();

        analytics();
        purchase(PurchaseInitParameter.Store.GOOGLE);
        purchase(PurchaseInitParameter.Store.AMAZON);
        survey();
        renderer();
        userTags();
        abtest();
    }

    private void analytics() {
        print("analytics: attribution data kept " + GameAnalytics.getAfConversionData());
        CustomEventHelper.setMediaSource("googleadwords_int");
        CustomEventHelper.initCustomGrtData("grt_af_custom", "[\"googleadwords_int\"]", 0, 7);
        CustomEventHelper.setLiveDay(3);
        CustomEventHelper.setGrtAFEventNames("[\"grt_10_adsvalue_1000\"]");
        CustomEventHelper.addFacebookGrtData("BR", "grt_7_adsvalue_500");
        AdEventListener listener = new AdEventListener();
        listener.setEventProperty(bridgeContext(), "adAbTestTag", "B");
        printLogs();
        Bundle revenue = new Bundle();
        revenue.putString("currency", "USD");
        revenue.putDouble("value", 0.02);
        for (String event : new String[] {"grt_10_adsvalue_1000", "grt_20_adsvalue_2000", "ad_impression", "level_up"}) {
            print("analytics: sendEvent " + event);
            listener.sendEvent(bridgeContext(), event, revenue);
            printLogs();
        }
    }

    /** Both stores: init, products, an unpaid buy, an unknown id, the owned purchases. */
    private void purchase(PurchaseInitParameter.Store store) {
        String name = "purchase " + store + ": ";
        PurchaseDispatcher dispatcher = PurchaseDispatcher.get();
        dispatcher.setPurchaseCallback(data -> print(name + "global listener " + data));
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
        shadowOf(Looper.getMainLooper()).idle();
        if (store == PurchaseInitParameter.Store.AMAZON) {
            // Amazon loads only the products the game adds.
            dispatcher.addProducts(ProductData.ProductType.ENTITLED, Arrays.asList("gems_100", "no_ads", "vip_weekly"), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(name + "products " + ProductDataManager.get().getAllProductData().values());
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
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyzeManager")) {
            if (item.msg.startsWith("Firebase iap_purchase")) {
                print("  AnalyzeManager: " + item.msg);
            }
        }
        ShadowLog.clear();
    }

    private void survey() {
        print("survey: start SurveyMonkeyBridge with collectorHash and userId");
        Intent intent = new Intent().putExtra("collectorHash", "EXAMPLE_HASH").putExtra("userId", "player-1");
        SurveyMonkeyBridge bridge = Robolectric.buildActivity(SurveyMonkeyBridge.class, intent).setup().get();
        Intent surveyScreen = shadowOf(bridge).getNextStartedActivityForResult().intent;
        print("survey: screen started " + surveyScreen.getComponent().getShortClassName()
                + " " + surveyScreen.getExtras());
        shadowOf(bridge).receiveResult(surveyScreen, Activity.RESULT_OK,
                new Intent().putExtra("smRespondent", "{\"completion_status\":\"completed\",\"respondent_id\":\"42\"}"));
        print("survey: bridge finishing=" + bridge.isFinishing());
        UnityStatusChecker.onUnityActivated();
        printLogs();
    }

    private void renderer() {
        f tracker = new f();
        boolean handled = new c(tracker).onRenderProcessGone(new WebView(bridgeContext()), null);
        print("renderer gone: handled=" + handled + " tracker told=" + tracker.renderProcessGone);
        printLogs();
    }

    private void userTags() {
        userTag("init", LearningsUserTagBridge::init);
        userTag("setAfData", () -> LearningsUserTagBridge.setAfData(
                "{\"media_source\":\"googleadwords_int\",\"af_status\":\"Non-organic\",\"campaign\":\"spring\"}"));
        userTag("addLocalTag level=12", () -> LearningsUserTagBridge.addLocalTag("level", "12"));
        userTag("addLocalListTag chapters", () -> LearningsUserTagBridge.addLocalListTag("chapters", "[\"harbor\",\"mansion\"]"));
        userTag("removeLocalTag level", () -> LearningsUserTagBridge.removeLocalTag("level"));
        userTag("setUserId player-1", () -> LearningsUserTagBridge.setUserId("player-1"));
        userTag("openDebugView", LearningsUserTagBridge::openDebugView);
        Intent debug = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(UserTagDebugActivity.class, debug).setup().get();
        print("user tags: debug screen " + ((TextView) screen.findViewById(R.id.tv_userId)).getText()
                + ", " + ((TextView) screen.findViewById(R.id.tv_installTime)).getText());
    }

    private void userTag(String what, Runnable call) {
        print("user tags: " + what);
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        printLogs();
    }

    private void abtest() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":{\"versionCode\":2,\"abTestParams\":{\"v6_strategy\":["
                + "{\"id\":\"100\",\"groups\":[{\"tag\":\"100_new\",\"start\":0,\"end\":99,\"params\":{\"shop_layout\":\"c\"}}]},"
                + "{\"id\":\"300\",\"type\":\"strategy\",\"group_id\":\"vip\",\"groups\":[{\"tag\":\"300_vip\",\"start\":0,\"end\":99,\"params\":{\"daily_reward\":200}}]},"
                + "{\"id\":\"200\",\"type\":\"strategy\",\"groups\":[{\"tag\":\"200_all\",\"start\":0,\"end\":99,\"params\":{\"daily_reward\":100}}]}]}}}"));
        System.setProperty("minovex.api.base", server.url("/").toString());
        print("abtest: init with the shipped ab_default_config.json, AB server at " + server.url("/"));
        AbTestBridge.init("{\"showLog\":false,\"updateByAccountId\":true,\"productionId\":\"p1\","
                + "\"defaultConfigFileName\":\"ab_default_config.json\",\"dyeing\":true,\"filterGroupKeyList\":[]}");
        print("abtest: getExperimentValue(shop_layout) = " + AbTestBridge.getExperimentValue("shop_layout"));
        print("abtest: getAllExperiments = " + AbTestBridge.getAllExperiments()
                + ", getAllPublishExperiments = " + AbTestBridge.getAllPublishExperiments());
        print("abtest: getAllTag = " + AbTestBridge.getAllTag() + ", getFlowDomainResult = " + AbTestBridge.getFlowDomainResult()
                + ", getExtraInfo(shop_layout) = " + AbTestBridge.getExtraInfo("shop_layout"));
        printLogs();
        print("abtest: remote AB config request " + server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("UnityPlayer").stream()
                .noneMatch(l -> l.msg.contains("OnRemoteConfigResult")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        printLogs();
        AbTestBridge.setGroupIdAndCountry("vip", "de");
        printLogs();
        print("abtest: getGroupId = " + AbTestBridge.getGroupId() + ", getCountry = " + AbTestBridge.getCountry());
        AbTestBridge.getExperimentValue("shop_layout");
        AbTestBridge.dyeingTag("shop_layout");
        shadowOf(Looper.getMainLooper()).idle();
        print("abtest: after dyeingTag(shop_layout) getDyeingTag = " + AbTestBridge.getDyeingTag()
                + ", getAllDyeingTimes = " + AbTestBridge.getAllDyeingTimes());
        printLogs();
        System.clearProperty("minovex.api.base");
        server.shutdown();
    }

    private static android.content.Context bridgeContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}

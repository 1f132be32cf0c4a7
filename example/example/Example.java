package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.webkit.WebView;

import com.dalriren.unity.adsdk.analytcs_delegate.AdEventListener;
import com.dalriren.unity.adsdk.analytcs_delegate.CustomEventHelper;
import com.drarania.unity.analytics.GameAnalytics;
import com.drarania.unity.usertag.LearningsUserTagBridge;
import com.drarania.usertag.R;
import com.drarania.usertag.UserTagDebugActivity;
import com.elvavik.mysterytown.surveymonkeybridge.SurveyMonkeyBridge;
import com.elvavik.mysterytown.surveymonkeybridge.UnityStatusChecker;
import com.fyber.inneractive.sdk.measurement.tracker.c;
import com.fyber.inneractive.sdk.measurement.tracker.f;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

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
    public void run() {
        print("start: launcher activity " + Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        printLogs();

        analytics();
        survey();
        renderer();
        userTags();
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

    private static android.content.Context bridgeContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}

/*
 * Checks the analytics bridge as it comes up with the Robolectric app and as the game sends events
 * through it. Results are read only from log output: lines under platform and component tags, and
 * the "UnitySendMessage AnalyticsUnityHelper.<method>(<arg>)" lines that the Unity player logs.
 * The startup and attribution tests rely on what the delegate did during app start, idling the
 * main looper so posted callbacks run. The event test clears the log first and then checks each
 * platform's line through assertDelivered.
 */
package com.drarania.unity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.drarania.abcenter.util.AbCenterAnalyzeUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    public static List<String> logs(String tag) {
        // Message text of every log line under the tag, in logged order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> unity(String method) {
        String prefix = "UnitySendMessage AnalyticsUnityHelper." + method + "(";
        // Keeps lines for one Unity method and cuts off the prefix and the closing parenthesis,
        // leaving only the argument.
        return logs("UnityPlayer").stream().filter(m -> m.startsWith(prefix))
                .map(m -> m.substring(prefix.length(), m.length() - 1)).collect(Collectors.toList());
    }

    public static void assertDelivered(List<String> lines, String start, String... params) {
        // Passes if any line starts with start and contains every param. The params are checked as
        // substrings, so their order inside the braces doesn't matter.
        assertTrue(start + " in " + lines, lines.stream().anyMatch(l -> l.startsWith(start)
                && List.of(params).stream().allMatch(p -> l.contains(p))));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartRunsDelegateWithManifestSettings() {
        assertTrue(logs("DelegateApplication").contains("delegate created: " + AnalyzeAppDelegate.class.getName()));
        // The dev key is logged masked as "***" when present.
        assertEquals(List.of("devMode = true", "afDevKey = ***"), logs("GameAnalytics-AnalyzeAppDelegate"));
        assertEquals(List.of("init: productionId = mysterytown, versionName = 1.14.1, devMode = true, logLevel = DEBUG"),
                logs("AnalyzeManager"));
        assertEquals(RuntimeEnvironment.getApplication(), AnalyzeAppDelegate.getContext());
    }

    @Test
    public void attributionDataReachesUnityEachTime() {
        idle();
        List<String> sent = unity("OnAppsflyerConversionDataSucceed");
        assertEquals(List.of("{\"af_status\":\"Organic\",\"af_message\":\"organic install\",\"is_first_launch\":\"true\"}"), sent);
        // The conversion data sent to Unity is also kept and returned by getAfConversionData.
        assertEquals(sent.get(0), GameAnalytics.getAfConversionData());

        // A second start sends the data again, so Unity gets two messages, not one.
        AppsFlyerLib.getInstance().start(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(2, unity("OnAppsflyerConversionDataSucceed").size());
    }

    @Test
    public void attributionFailureReachesUnityOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Removing the dev key from the manifest meta-data and running onCreate again gives an
        // empty key in the log and exactly one failure message to Unity.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.drarania.unity.analyze.AF_DEV_KEY");
        new AnalyzeAppDelegate().onCreate(app);
        idle();
        AppsFlyerLib.getInstance().start(app);
        idle();

        assertTrue(logs("GameAnalytics-AnalyzeAppDelegate").contains("afDevKey = "));
        assertEquals(List.of("devKey is missing"), unity("OnAppsflyerConversionDataFail"));
    }

    @Test
    public void eventsGoToTheFlaggedPlatformsWithEventProperties() {
        // Cleared so the exact count below covers only this test's events.
        ShadowLog.clear();
        AbCenterAnalyzeUtil.setEventProperty("adAbTestTag", "B");
        Bundle bundle = new Bundle();
        bundle.putInt("level", 5);

        GameAnalytics.send("level_up", bundle);
        GameAnalytics.send("fb_mobile_purchase", bundle, 1.5, 2);
        GameAnalytics.sendEvent("grt_custom", bundle, 1);
        // Flags 4 | 8 send the user property to Firebase and the server, as the two checks below
        // expect.
        GameAnalytics.setUserProperty("vip", "1", 4 | 8);

        // Event properties are process-wide, so other tests may have added more.
        List<String> lines = logs("AnalyzeManager");
        assertDelivered(lines, "Facebook level_up {", "adAbTestTag=B", "level=5");
        assertDelivered(lines, "Firebase level_up {", "adAbTestTag=B", "level=5");
        assertDelivered(lines, "Server level_up {", "adAbTestTag=B", "level=5");
        assertDelivered(lines, "Facebook fb_mobile_purchase valueToSum=1.5 {", "level=5");
        assertDelivered(lines, "AppsFlyer grt_custom {", "level=5");
        assertTrue(lines.contains("Firebase user_property vip=1"));
        assertTrue(lines.contains("Server user_property vip=1"));
        // Three level_up lines, one purchase, one custom AppsFlyer event and two user_property
        // lines: 7 in all.
        assertEquals(7, lines.size());
    }
}

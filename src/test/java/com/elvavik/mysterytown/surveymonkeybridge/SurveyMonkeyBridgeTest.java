/*
 * Drives the SurveyMonkeyBridge activity. It is started with a collector hash and a user id, opens
 * SMFeedbackActivity for result, and on a completed answer sends HandleSurveyCompleted to Unity,
 * which shows up here as a UnityPlayer log line. Each test decides whether Unity is up by building
 * a UnityPlayerActivity or not. Without one, the result waits for
 * UnityStatusChecker.onUnityActivated. Missing extras, partial answers and cancels must end the
 * bridge with no message.
 */
package com.elvavik.mysterytown.surveymonkeybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SurveyMonkeyBridgeTest {

    /**
     * A survey answer that counts as finished; answer() delivers it under the smRespondent extra.
     */
    private static final String COMPLETED = "{\"completion_status\":\"completed\",\"respondent_id\":\"7\"}";

    @Before
    public void setUp() {
        // No Unity activity unless a test builds one, and an empty log, so unityMessages() counts
        // only this test's sends.
        UnityPlayer.currentActivity = null;
        ShadowLog.clear();
    }

    private SurveyMonkeyBridge startSurvey(Intent extras) {
        Intent intent = new Intent().putExtras(extras);
        return Robolectric.buildActivity(SurveyMonkeyBridge.class, intent).setup().get();
    }

    private static long unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .filter(l -> l.msg.startsWith("UnitySendMessage SurveyMonkeyManager.HandleSurveyCompleted(")).count();
    }

    /**
     * Takes the survey intent the bridge started for result and feeds it back with the given code.
     * It needs such a pending intent, since with none getNextStartedActivityForResult returns
     * null.
     */
    private static void answer(SurveyMonkeyBridge bridge, int resultCode, String respondent) {
        ShadowActivity shadow = shadowOf(bridge);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(started, resultCode, new Intent().putExtra("smRespondent", respondent));
    }

    @Test
    public void completedSurveyReachesUnity() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        SurveyMonkeyBridge bridge = startSurvey(new Intent().putExtra("collectorHash", "HASH").putExtra("userId", "u1"));

        // Peek rather than take, so answer() can still pick this intent up.
        ShadowActivity.IntentForResult started = shadowOf(bridge).peekNextStartedActivityForResult();
        assertEquals(SMFeedbackActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);
        assertEquals("HASH", started.intent.getStringExtra(SMFeedbackActivity.EXTRA_COLLECTOR_HASH));
        assertEquals("{\"userId\":\"u1\"}", started.intent.getStringExtra(SMFeedbackActivity.EXTRA_META_DATA));

        answer(bridge, Activity.RESULT_OK, COMPLETED);
        assertEquals(1, unityMessages());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void cachedResultIsReplayedOnce() {
        // No UnityPlayerActivity is built here, so the completed result is held rather than sent.
        SurveyMonkeyBridge bridge = startSurvey(new Intent().putExtra("collectorHash", "HASH").putExtra("userId", "u1"));
        answer(bridge, Activity.RESULT_OK, COMPLETED);
        assertEquals(0, unityMessages());

        // Two activations give one message: the held result is sent on the first, and the second
        // sends nothing more.
        UnityStatusChecker.onUnityActivated();
        UnityStatusChecker.onUnityActivated();
        assertEquals(1, unityMessages());
    }

    @Test
    public void missingExtraOrUnfinishedSurveySendsNothing() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Without userId the bridge finishes at once and never opens the survey.
        SurveyMonkeyBridge noUser = startSurvey(new Intent().putExtra("collectorHash", "HASH"));
        assertTrue(noUser.isFinishing());
        assertEquals(null, shadowOf(noUser).getNextStartedActivityForResult());

        SurveyMonkeyBridge partial = startSurvey(new Intent().putExtra("collectorHash", "HASH").putExtra("userId", "u1"));
        answer(partial, Activity.RESULT_OK, "{\"completion_status\":\"partial\"}");
        SurveyMonkeyBridge cancelled = startSurvey(new Intent().putExtra("collectorHash", "HASH").putExtra("userId", "u1"));
        answer(cancelled, Activity.RESULT_CANCELED, COMPLETED);
        assertTrue(partial.isFinishing() && cancelled.isFinishing());
        assertEquals(0, unityMessages());
    }
}

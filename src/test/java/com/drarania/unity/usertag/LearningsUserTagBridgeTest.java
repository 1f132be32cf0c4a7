/*
 * Drives the static LearningsUserTagBridge calls the game uses and reads back what reaches Unity
 * through the logged "UnitySendMessage UserTagDataReceiver.<method>(<arg>)" lines. setUp resets
 * the shared tag state, fixes total memory, starts a UnityPlayerActivity and runs init, so each
 * test begins with exactly one UpdateUserTagData and one UpdateAfData message. Tests then call
 * bridge methods or click through UserTagDebugActivity, idle the main looper, and check the latest
 * tag JSON from lastTags along with how many updates were sent.
 */
package com.drarania.unity.usertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.drarania.usertag.LearningsUserTag;
import com.drarania.usertag.R;
import com.drarania.usertag.UserTagDebugActivity;
import com.drarania.usertag.UserTagDispatcher;
import com.drarania.usertag.UserTagTestState;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LearningsUserTagBridgeTest {

    private static List<String> unity(String method) {
        String prefix = "UnitySendMessage UserTagDataReceiver." + method + "(";
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
                .map(m -> m.substring(prefix.length(), m.length() - 1)).collect(Collectors.toList());
    }

    /**
     * The last UpdateUserTagData argument parsed as JSON; it throws if nothing was sent.
     */
    private static JSONObject lastTags() throws Exception {
        List<String> sent = unity("UpdateUserTagData");
        return new JSONObject(sent.get(sent.size() - 1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        UserTagTestState.reset();
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3 × 1024³ = 3,221,225,472 bytes, which init reports as deviceRam 3.0, so RAM is given in
        // GiB.
        memoryInfo.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        LearningsUserTagBridge.init();
        // init posts work to the main looper; idling here makes its three Unity messages present
        // before each test starts.
        idle();
    }

    /** init reads the manifest settings; Unity gets the three messages, no field missing. */
    @Test
    public void initSendsCurrentDataToUnity() throws Exception {
        // The first dispatcher log line carries the production id read from the manifest.
        assertTrue(ShadowLog.getLogsForTag("UserTagDispatcher").get(0).msg.startsWith("init productionId=mysterytown "));
        assertEquals(List.of(LearningsUserTag.getLuid(UnityPlayer.currentActivity)), unity("UpdateLuid"));
        assertEquals(List.of("{\"mediaSource\":\"\",\"afStatus\":\"\",\"campaignId\":\"\",\"campaignName\":\"\","
                + "\"adSetId\":\"\",\"agency\":\"\",\"allData\":{}}"), unity("UpdateAfData"));
        assertEquals(1, unity("UpdateUserTagData").size());
        JSONObject tags = lastTags();
        for (String section : new String[]{"localTagData", "localListTagData", "remoteTagData", "remoteListTagData"}) {
            assertEquals(0, tags.getJSONObject(section).length());
        }
        JSONObject inner = tags.getJSONObject("innerTagData");
        // All 27 inner fields are sent, and none of them is JSON null.
        assertEquals(27, inner.length());
        for (String key : (Iterable<String>) inner::keys) {
            assertNotEquals(key, JSONObject.NULL, inner.get(key));
        }
        assertEquals("phone", inner.getJSONObject("deviceCategoryData").getString("name"));
        assertEquals("none", inner.getJSONObject("adValueData").getString("name"));
        assertEquals(3.0, inner.getDouble("deviceRam"), 1e-9);
        assertEquals("1.14.1", inner.getString("firstAppVersion"));
        assertEquals(Build.VERSION.RELEASE, inner.getString("osVersion"));
        assertTrue(inner.getLong("firstInstallTime") > 0);
        // livingDays is 0 on the day of the first install.
        assertEquals(0, inner.getInt("livingDays"));
    }

    /** AF data, local tags and the user id, each reaching Unity. */
    @Test
    public void afDataLocalTagsAndUserId() throws Exception {
        LearningsUserTagBridge.setAfData("{\"media_source\":\"fb\",\"af_status\":\"Non-organic\",\"campaign_id\":\"c1\","
                + "\"campaign\":\"spring\",\"adset_id\":\"s1\",\"agency\":\"ag\"}");
        // The second call sets only media_source. The AF message at index 1 (index 0 is from init)
        // still shows the first call's full data, while the inner tags keep "fb" as the first
        // channel, take "unityads_int" as the last and clear campaignName to "".
        LearningsUserTagBridge.setAfData("{\"media_source\":\"unityads_int\"}");
        LearningsUserTagBridge.addLocalTag("level", "12");
        LearningsUserTagBridge.addLocalListTag("chapters", "[\"harbor\",\"mansion\"]");
        LearningsUserTagBridge.setUserId("player-1");
        idle();

        JSONObject af = new JSONObject(unity("UpdateAfData").get(1));
        assertEquals("Non-organic", af.getString("afStatus"));
        assertEquals("s1", af.getString("adSetId"));
        assertEquals("spring", af.getJSONObject("allData").getString("campaign"));
        JSONObject tags = lastTags();
        JSONObject inner = tags.getJSONObject("innerTagData");
        assertEquals("unityads_int", inner.getString("mediaSource"));
        assertEquals("fb", inner.getString("firstLearningsChannel"));
        assertEquals("unityads_int", inner.getString("lastLearningsChannel"));
        assertEquals("", inner.getString("campaignName"));
        assertEquals("12", tags.getJSONObject("localTagData").getString("level"));
        assertEquals("[\"harbor\",\"mansion\"]", tags.getJSONObject("localListTagData").getJSONArray("chapters").toString());
        // One update from init plus one for each of the five calls above, the two setAfData calls
        // included: 6.
        assertEquals(6, unity("UpdateUserTagData").size());
        assertEquals("player-1", UserTagDispatcher.get().getUserId());
    }

    /** Bad input from Unity: nothing stored, nothing sent, nothing thrown. */
    @Test
    public void badListJsonAndBadAfJsonAreSkipped() {
        // An object, non-JSON text, an empty array and null are all rejected. The count stays at
        // the single update from init and the list map stays empty.
        LearningsUserTagBridge.addLocalListTag("k", "{\"a\":1}");
        LearningsUserTagBridge.addLocalListTag("k", "not json");
        LearningsUserTagBridge.addLocalListTag("k", "[]");
        LearningsUserTagBridge.addLocalListTag("k", null);
        LearningsUserTagBridge.setAfData("not json");
        idle();
        assertEquals(1, unity("UpdateUserTagData").size());
        assertEquals(1, unity("UpdateAfData").size());
        assertTrue(LearningsUserTag.getUserTagData().getLocalTagData().getAllListTagData().isEmpty());
    }

    @Test
    public void removeLocalTagClearsBothMaps() throws Exception {
        LearningsUserTagBridge.addLocalTag("k", "v");
        LearningsUserTagBridge.addLocalListTag("k", "[\"x\"]");
        LearningsUserTagBridge.addLocalTag("other", "o");
        // Removing "k" clears it from both the plain and the list map and leaves "other".
        LearningsUserTagBridge.removeLocalTag("k");
        idle();
        JSONObject tags = lastTags();
        assertEquals("{\"other\":\"o\"}", tags.getJSONObject("localTagData").toString());
        assertEquals(0, tags.getJSONObject("localListTagData").length());
    }

    /** The debug screen opens with its views; each change reaches Unity. */
    @Test
    public void debugScreenChangesReachUnity() throws Exception {
        LearningsUserTagBridge.openDebugView();
        idle();
        // openDebugView starts the screen from the current Unity activity; the started intent is
        // taken and used to build that screen.
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        UserTagDebugActivity screen = Robolectric.buildActivity(UserTagDebugActivity.class, intent).setup().get();
        for (int id : new int[]{R.id.tv_userId, R.id.edit_userId, R.id.btn_change_userId, R.id.btn_recover_userId,
                R.id.tv_installTime, R.id.btn_change_installtime, R.id.btn_recover_installtime, R.id.edit_fill_advalue,
                R.id.btn_fill_ecpm, R.id.edit_impression_advalue, R.id.btn_impression_ecpm,
                R.id.btn_facebook_impression_ecpm, R.id.back_tv}) {
            assertNotNull(screen.findViewById(id));
        }
        TextView userId = screen.findViewById(R.id.tv_userId);
        TextView installTime = screen.findViewById(R.id.tv_installTime);
        String luid = LearningsUserTag.getLuid(screen);
        assertEquals("userId: " + luid, userId.getText().toString());

        ((EditText) screen.findViewById(R.id.edit_userId)).setText("tester");
        screen.findViewById(R.id.btn_change_userId).performClick();
        assertEquals("userId: tester", userId.getText().toString());
        screen.findViewById(R.id.btn_recover_userId).performClick();
        assertEquals("userId: " + luid, userId.getText().toString());

        // Each click moves the install time back one day, so two clicks give livingDays 2, and the
        // change is also sent to Unity. Recover brings it back to 0.
        screen.findViewById(R.id.btn_change_installtime).performClick();
        screen.findViewById(R.id.btn_change_installtime).performClick();
        assertTrue(installTime.getText().toString().endsWith("(livingDays 2)"));
        assertEquals(2, lastTags().getJSONObject("innerTagData").getInt("livingDays"));
        screen.findViewById(R.id.btn_recover_installtime).performClick();
        assertTrue(installTime.getText().toString().endsWith("(livingDays 0)"));

        EditText impression = screen.findViewById(R.id.edit_impression_advalue);
        // Impression values 10 and 30 give adValueData "high" with value 20, the mean of the two.
        // The fill value 7.5 becomes dynamicAdValue.
        impression.setText("10");
        screen.findViewById(R.id.btn_impression_ecpm).performClick();
        impression.setText("30");
        screen.findViewById(R.id.btn_facebook_impression_ecpm).performClick();
        ((EditText) screen.findViewById(R.id.edit_fill_advalue)).setText("7.5");
        screen.findViewById(R.id.btn_fill_ecpm).performClick();
        JSONObject inner = lastTags().getJSONObject("innerTagData");
        assertEquals("{\"name\":\"high\",\"value\":20}", inner.getJSONObject("adValueData").toString());
        assertEquals(7.5, inner.getDouble("dynamicAdValue"), 1e-9);
        // init 1, change and recover user id 2, two install-time clicks 2, recover 1, three eCPM
        // clicks 3: 9, one update per click.
        assertEquals(9, unity("UpdateUserTagData").size());

        screen.findViewById(R.id.back_tv).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Empty or non-numeric eCPM fields change nothing. */
    @Test
    public void debugScreenIgnoresEmptyFields() {
        // Built without the bridge's intent. Non-numeric impression text, an empty fill field and
        // an empty user id each leave the data unchanged, so only init's update exists.
        UserTagDebugActivity screen = Robolectric.buildActivity(UserTagDebugActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edit_impression_advalue)).setText("abc");
        screen.findViewById(R.id.btn_impression_ecpm).performClick();
        screen.findViewById(R.id.btn_fill_ecpm).performClick();
        screen.findViewById(R.id.btn_change_userId).performClick();
        assertEquals(1, unity("UpdateUserTagData").size());
        assertFalse(screen.isFinishing());
    }
}

/*
 * Drives the static AbTestBridge calls end to end: SDK settings in, remote config from a
 * MockWebServer, and results read back from the messages the Unity player logs. Before each test,
 * setUp resets the SDK singletons by reflection, points the API base property at the server and
 * starts a UnityPlayerActivity. Most tests begin with initAndFetch, which queues one server
 * answer, runs init and waits until Unity gets OnRemoteConfigResult. They then change the account,
 * group, user or dyeing state and compare the OnUpdate payloads or getter results. Bucket numbers
 * for acc-1 and acc-3 come from the note above SETTINGS.
 */
package com.drarania.unity.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarania.usertag.LearningsUserTag;
import com.drarania.usertag.UserTagTestState;
import com.google.gson.JsonSyntaxException;
import com.minovex.abtest.AbTestManager;
import com.minovex.abtest.business.AbDataManager;
import com.minovex.abtest.business.tag.AbTagManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AbTestBridgeTest {

    // acc-1: domain bucket 4 (normal), strategy-100 bucket 49 (100_a); acc-3: 8, 55 (100_b).
    private static final String SETTINGS = "{\"showLog\":true,\"updateByAccountId\":true,\"productionId\":\"p1\","
            + "\"defaultConfigFileName\":\"ab_default_config.json\",\"dyeing\":true,\"filterGroupKeyList\":[\"hidden\"]}";
    /**
     * Config version 2 with one strategy, 500, whose only group covers buckets 0 to 99, so every
     * user lands in 500_all. Its "hidden" param is listed in filterGroupKeyList, and the
     * newer-config test expects only shop_layout to reach Unity.
     */
    private static final String REMOTE_V2 = "{\"data\":{\"versionCode\":2,\"abTestParams\":{\"v6_strategy\":[{\"id\":\"500\","
            + "\"groups\":[{\"tag\":\"500_all\",\"start\":0,\"end\":99,\"params\":{\"shop_layout\":\"c\",\"hidden\":1}}]}]}}}";

    /**
     * A fresh server for each test: started in setUp and shut down in tearDown.
     */
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        // The reset comes before anything else so the activity setup below already sees fresh SDK
        // state.
        resetSdk();
        mServer = new MockWebServer();
        mServer.start();
        // The SDK's requests go to the mock server through this property; tearDown clears it so
        // later tests don't keep the address of a closed server.
        System.setProperty("minovex.api.base", mServer.url("/").toString());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Log lines written while the activity starts are dropped, so the message lists hold only
        // what the test itself caused.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("minovex.api.base");
        mServer.shutdown();
    }

    // The SDK's singletons outlive a test in Robolectric's class loader: start each test afresh.
    private static void resetSdk() throws Exception {
        UserTagTestState.reset();
        // For each singleton a throwaway instance is built through its no-arg constructor, even if
        // private, and every instance field is copied onto the live object. Code already holding
        // the singleton therefore sees reset state. Static fields are left alone, so the singleton
        // references stay the same.
        for (Object singleton : new Object[]{AbTestManager.getInstance(), AbDataManager.get(), AbTagManager.get()}) {
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        }
    }

    private static List<String> unityMessages(String method) {
        // Each matching log line has the form prefix + argument + ")"; the prefix and the last
        // character are cut off. For example, "UnitySendMessage ABTestManager.OnInit({})" yields
        // "{}".
        String prefix = "UnitySendMessage ABTestManager." + method + "(";
        return ShadowLog.getLogsForTag("UnityPlayer").stream().filter(l -> l.msg.startsWith(prefix))
                .map(l -> l.msg.substring(prefix.length(), l.msg.length() - 1)).collect(Collectors.toList());
    }

    /** Sets the account id, inits, answers the remote fetch and waits for OnRemoteConfigResult. */
    private RecordedRequest initAndFetch(String accountId, MockResponse remote) throws Exception {
        // A null account id leaves the account unset, so bucketing relies on the user id or merged
        // data instead.
        if (accountId != null) {
            AbTestBridge.setAccountId(accountId);
        }
        // The answer is queued before init because init triggers the fetch that takes it.
        mServer.enqueue(remote);
        AbTestBridge.init(SETTINGS);
        // takeRequest waits up to five seconds and returns null if no request arrives.
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        // The result is posted back to the main looper, so the looper is idled up to 500 times
        // with a 10 ms sleep between rounds, about five seconds in all, until the message shows
        // up.
        for (int i = 0; i < 500 && unityMessages("OnRemoteConfigResult").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one OnRemoteConfigResult message, with an empty argument, must have been sent.
        assertEquals(List.of(""), unityMessages("OnRemoteConfigResult"));
        return request;
    }

    private static MockResponse notModified() {
        // A 304 answer gives no newer config, so the SDK keeps the one it started with and sends
        // no OnUpdate.
        return new MockResponse().setResponseCode(304);
    }

    @Test
    public void initSendsTheDefaultConfigsExperiments() throws Exception {
        // Malformed settings throw from init; the init that follows still works, so the failure
        // left no half-built state behind.
        assertThrows(JsonSyntaxException.class, () -> AbTestBridge.init("{bad"));
        RecordedRequest request = initAndFetch("acc-1", notModified());
        assertEquals(List.of("{\"shop_layout\":\"a\",\"daily_reward\":100}"), unityMessages("OnInit"));
        assertEquals("/abtest/v6/production/p1/config", request.getRequestUrl().encodedPath());
        // The request reports version 1, the version of the config in use at startup.
        assertEquals("1", request.getRequestUrl().queryParameter("versionCode"));
        assertTrue(unityMessages("OnUpdate").isEmpty());
    }

    @Test
    public void gettersAnswerFromTheResult() throws Exception {
        // Before init the getters fall back to an empty object and the status "none" instead of
        // failing.
        assertEquals("{}", AbTestBridge.getAllExperiments());
        assertEquals("none", AbTestBridge.getGroupStatus("any"));
        initAndFetch("acc-1", notModified());
        assertEquals("{\"shop_layout\":\"a\"}", AbTestBridge.getExperimentValue("shop_layout"));
        // An unknown key is returned mapped to null rather than left out.
        assertEquals("{\"missing\":null}", AbTestBridge.getExperimentValue("missing"));
        assertEquals("{\"shop_layout\":\"a\",\"daily_reward\":100}", AbTestBridge.getAllExperiments());
        assertEquals("{\"daily_reward\":100}", AbTestBridge.getAllPublishExperiments());
        assertEquals("100_a,200_all", AbTestBridge.getAllTag());
        // The extra info comes back as a JSON string literal holding JSON, which is why its quotes
        // are escaped twice.
        assertEquals("\"{\\\"ad_strategy_id\\\":\\\"100\\\",\\\"domain_id\\\":\\\"1\\\"}\"", AbTestBridge.getExtraInfo("shop_layout"));
        assertEquals("{\"shop_layout\":\"{\\\"ad_strategy_id\\\":\\\"100\\\",\\\"domain_id\\\":\\\"1\\\"}\","
                + "\"daily_reward\":\"{\\\"ad_strategy_id\\\":\\\"200\\\"}\"}", AbTestBridge.getAllExtraInfos());
        assertEquals("{\"mo_flow_domain\":\"normal\"}", AbTestBridge.getFlowDomainResult());
        assertNotNull(AbTestBridge.getAbUserInfoJson());
    }

    @Test
    public void groupIdChangeUpdatesUnityOnlyWhenValuesChange() throws Exception {
        initAndFetch("acc-1", notModified());
        // Group "vip" moves daily_reward from 100 to 200 and sends one update; the identical
        // second call changes nothing and sends none; "other" brings 100 back. The result is two
        // OnUpdate messages, not three.
        AbTestBridge.setGroupIdAndCountry("vip", "de");
        AbTestBridge.setGroupIdAndCountry("vip", "de");
        AbTestBridge.setGroupIdAndCountry("other", "de");
        assertEquals("other", AbTestBridge.getGroupId());
        assertEquals("de", AbTestBridge.getCountry());
        assertEquals(List.of("{\"type\":\"group_id\",\"params\":{\"shop_layout\":\"a\",\"daily_reward\":200}}",
                "{\"type\":\"group_id\",\"params\":{\"shop_layout\":\"a\",\"daily_reward\":100}}"), unityMessages("OnUpdate"));
    }

    @Test
    public void accountIdRebucketsTheUser() throws Exception {
        initAndFetch("acc-1", notModified());
        // Switching to acc-3 moves the strategy-100 bucket from 49 to 55, from 100_a to 100_b, so
        // shop_layout turns from "a" to "b" and Unity gets one account_id update.
        AbTestBridge.setAccountId("acc-3");
        assertEquals(List.of("{\"type\":\"account_id\",\"params\":{\"shop_layout\":\"b\",\"daily_reward\":100}}"),
                unityMessages("OnUpdate"));
    }

    @Test
    public void userIdChangeRebucketsTheUser() throws Exception {
        initAndFetch(null, notModified());
        // With no account id set, the user id from LearningsUserTag drives bucketing; acc-3 gives
        // the same "b" layout, and the last update is of type user_tag.
        LearningsUserTag.setUserId("acc-1");
        LearningsUserTag.setUserId("acc-3");
        List<String> updates = unityMessages("OnUpdate");
        assertEquals("{\"type\":\"user_tag\",\"params\":{\"shop_layout\":\"b\",\"daily_reward\":100}}",
                updates.get(updates.size() - 1));
    }

    @Test
    public void dyeingTagDyesTheExperimentTagOnce() throws Exception {
        initAndFetch("acc-1", notModified());
        // Dyeing before the experiment has been read leaves the dyeing tag empty. After
        // getExperimentValue the same call dyes 100_a and records its time.
        AbTestBridge.dyeingTag("shop_layout");
        assertEquals("", AbTestBridge.getDyeingTag());
        AbTestBridge.getExperimentValue("shop_layout");
        AbTestBridge.dyeingTag("shop_layout");
        shadowOf(Looper.getMainLooper()).idle();
        String time = AbTestBridge.getDyeingTime("100_a");
        assertEquals("100_a", AbTestBridge.getDyeingTag());
        assertNotNull(time);
        // A third dyeing call must keep the first recorded time, so the map still holds a single
        // entry with that time.
        AbTestBridge.dyeingTag("shop_layout");
        assertEquals("{\"100_a\":\"" + time + "\"}", AbTestBridge.getAllDyeingTimes());
    }

    @Test
    public void serverTagsAreDyedOnlyOnceSet() throws Exception {
        initAndFetch("acc-1", notModified());
        // A server tag not yet set can't be dyed, so its status stays "none".
        AbTestBridge.dyeingServerTag("exp_x");
        assertEquals("none", AbTestBridge.getGroupStatus("exp_x"));
        AbTestBridge.setServerTag("[\"exp_x\"]", "[\"g1\"]");
        assertEquals("undyed", AbTestBridge.getGroupStatus("exp_x"));
        assertFalse(AbTestBridge.isDyeing("exp_x"));
        AbTestBridge.dyeingServerTag("exp_x");
        assertEquals("dyed", AbTestBridge.getGroupStatus("exp_x"));
        assertTrue(AbTestBridge.isDyeing("exp_x"));
        assertNotNull(AbTestBridge.getDyeingTime("exp_x"));
    }

    @Test
    public void mergedDataFillsOnlyUnsetKeys() throws Exception {
        // Group id and country are set before the merge, so the merged "old" and "fr" are ignored.
        // The unset account_id takes acc-3, which shows up at init as shop_layout "b".
        AbTestBridge.setGroupIdAndCountry("vip", "de");
        AbTestBridge.mergeData("[{\"key\":\"group_id\",\"value\":\"old\"},{\"key\":\"country\",\"value\":\"fr\"},"
                + "{\"key\":\"account_id\",\"value\":\"acc-3\"}]");
        assertEquals("vip", AbTestBridge.getGroupId());
        assertEquals("de", AbTestBridge.getCountry());
        initAndFetch(null, notModified());
        assertEquals(List.of("{\"shop_layout\":\"b\",\"daily_reward\":200}"), unityMessages("OnInit"));
    }

    @Test
    public void newerRemoteConfigIsStoredAndSentToUnity() throws Exception {
        // The server's version 2 is newer than the running version 1, so it is written under the
        // app's files dir and pushed as a remote_config update, with the hidden key filtered out.
        RecordedRequest request = initAndFetch("acc-1", new MockResponse().setBody(REMOTE_V2));
        assertEquals("1", request.getRequestUrl().queryParameter("versionCode"));
        assertEquals(List.of("{\"type\":\"remote_config\",\"params\":{\"shop_layout\":\"c\"}}"), unityMessages("OnUpdate"));
        File stored = new File(UnityUtil.getContext().getFilesDir(), "ab_test/v6/ab_config.json");
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("500_all"));
    }

    @Test
    public void olderRemoteConfigIsNotStored() throws Exception {
        File stored = new File(UnityUtil.getContext().getFilesDir(), "ab_test/v6/ab_config.json");
        stored.getParentFile().mkdirs();
        // substring(8, length - 1) strips the leading {"data": and the final brace, leaving the
        // inner config object, which is stored as version 3.
        Files.write(stored.toPath(), REMOTE_V2.substring(8, REMOTE_V2.length() - 1).replace("\"versionCode\":2", "\"versionCode\":3")
                .getBytes(StandardCharsets.UTF_8));
        initAndFetch("acc-1", new MockResponse().setBody(REMOTE_V2));
        // The stored copy (versionCode 3) is newer than the asset (1), so it was used at init.
        assertEquals(List.of("{\"shop_layout\":\"c\"}"), unityMessages("OnInit"));
        // The server's version 2 is older than the stored version 3, so no update is sent and the
        // stored file still holds version 3.
        assertTrue(unityMessages("OnUpdate").isEmpty());
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("\"versionCode\":3"));
    }

    @Test
    public void strategyTagIsReportedOnce() throws Exception {
        initAndFetch("acc-1", notModified());
        // Three reads all touch strategy 200, yet the expected list holds a single "Server
        // ab_strategy" event for 200_all.
        AbTestBridge.getAllExperiments();
        AbTestBridge.getExperimentValue("daily_reward");
        AbTestBridge.getAllPublishExperiments();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = ShadowLog.getLogsForTag("AnalyzeManager").stream()
                .filter(l -> l.msg.startsWith("Server ab_strategy")).map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("Server ab_strategy {tag=200_all}"), events);
    }
}

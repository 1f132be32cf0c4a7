/*
 * Saves an algorithm-domain config, then runs init against a reply that defines a single
 * interstitial placement. The test then checks, in order: the request's signature, the shield
 * rule, a refresh after every second show, a full refresh on return from the background, and that
 * show records older than 36 hours are deleted. The steps share SDK state, so their order matters:
 * the shield check has to come before the shows, and the shows make the request counted as the
 * second.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import com.minovex.adsdk.algorithm.AlgorithmManager;
import com.minovex.adsdk.common.util.ConfigTypeUtils;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.db.AdShownDBManager;
import com.minovex.adsdk.utils.IBMUtils;
import com.minovex.adsdk.utils.Utils;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user in the algorithm flow domain: the config comes from the signed algorithm request, whose
 * reply also sets when to ask again and which shows to hold back; shown ads are kept 36 hours.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmDomainTest {
    /**
     * One placement, inter_main, with plan algo_p1 and unit algo-in-1. A refresh comes every 2
     * interstitial shows, a foreground return after any background time (0 s) triggers a refresh,
     * and 1 interstitial show check is held back.
     */
    private static final String REPLY = "{\"status\":{\"code\":0},\"data\":{\"adAbTestTag\":\"algo_tag\","
            + "\"placements\":[{\"planId\":\"algo_p1\",\"plan\":{\"placementName\":\"inter_main\",\"placementType\":\"interstitial\","
            + "\"optionAdUnits\":[{\"adUnitId\":\"algo-in-1\",\"adType\":\"interstitial\",\"idType\":\"waterfall\",\"requestNetwork\":\"admob\"}]}}],"
            + "\"networkConfig\":[{\"requestNetwork\":\"admob\",\"appId\":\"admob-app\"}],"
            + "\"config\":{\"requestControl\":{\"freqOverLimit\":{\"interstitial\":{\"allowed\":true,\"times\":2}},"
            + "\"foregroundSwitch\":{\"allowed\":true,\"backgroundDuration\":0}},"
            + "\"shieldControl\":{\"interstitial\":{\"allowed\":true,\"times\":1}}}}}";

    private AdTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new AdTestSupport();
        // Read back in the sign check below, which hashes this value into the signature.
        System.setProperty(IBMUtils.KEY_ALGORITHM_SECRET, "test-secret");
        mSupport.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(304));
        // Answered, yet the test expects no request to it under the algorithm config.
        mSupport.replies.put(AdTestSupport.PRICE_PATH, AdTestSupport.json("{\"data\":[{\"adUnitId\":\"algo-in-1\",\"ecpm\":1}]}"));
        mSupport.replies.put(AdTestSupport.ALGORITHM_PATH, AdTestSupport.json(REPLY));
    }

    @After
    public void tearDown() throws Exception {
        mSupport.shutdown();
    }

    @Test
    public void algorithmConfigControlsAndRecords() throws Exception {
        AdTestSupport.saveAlgorithmDomainConfig();
        mSupport.init(AdTestSupport.CONFIG_FILE);

        assertTrue(mSupport.initResult);
        assertEquals(AdConfigManager.CONFIG_TYPE_ALGORITHM_EXPERIMENT, AdConfigManager.get().getConfigType());
        assertTrue(ConfigTypeUtils.isAlgorithmType());
        assertEquals("algo_p1", DataRepository.get().getAdUnit("algo-in-1").getPlanId());
        // The algorithm plan replaces the local placements, so the bundled reward_main placement
        // is gone.
        assertNull(DataRepository.get().getPlacementAdUnit("reward_main"));
        assertEquals("algo_tag", DataRepository.get().getABTestTag());
        RecordedRequest first = algorithmRequest(0);
        String body = first.getBody().readUtf8();
        // The expected sign is md5 of the raw body, then the ts query value, then the secret,
        // concatenated in that order.
        assertEquals(Utils.md5(body + first.getRequestUrl().queryParameter("ts") + "test-secret"),
                first.getRequestUrl().queryParameter("sign"));
        assertEquals("all", new JSONObject(body).getString("needAdType"));
        // The config server is still asked once even when the algorithm config is in force.
        mSupport.waitFor(() -> mSupport.count(AdTestSupport.CONFIG_PATH) == 1);
        assertEquals(0, mSupport.count(AdTestSupport.PRICE_PATH));

        // Shield: the first show check of an interstitial is held back, then the rule ends.
        assertFalse(AlgorithmManager.get().isPermitShow("algo-in-1"));
        assertTrue(AlgorithmManager.get().isPermitShow("algo-in-1"));

        // Every second interstitial shown asks for a new interstitial config, with the shows.
        AlgorithmManager.get().addFilled("algo-in-1");
        AlgorithmManager.get().addShownAndUpdateCfg("algo-in-1");
        AlgorithmManager.get().addShownAndUpdateCfg("algo-in-1");
        // With times 2, the first show asks for nothing and the second makes the second algorithm
        // request.
        mSupport.waitFor(() -> mSupport.count(AdTestSupport.ALGORITHM_PATH) == 2);
        JSONObject refresh = new JSONObject(algorithmRequest(1).getBody().readUtf8());
        assertEquals("interstitial", refresh.getString("needAdType"));
        // The two recorded shows are sent as latestEvents under their ad type.
        assertEquals(2, refresh.getJSONObject("latestEvents").getJSONArray("interstitial").length());

        // Back from longer in the background than the reply allows (0 s): a full refresh.
        mSupport.activity.pause().stop();
        // Makes the time spent in the background greater than the reply's 0 s limit.
        Thread.sleep(5);
        mSupport.activity.start();
        mSupport.waitFor(() -> mSupport.count(AdTestSupport.ALGORITHM_PATH) == 3);
        assertEquals("all", new JSONObject(algorithmRequest(2).getBody().readUtf8()).getString("needAdType"));

        // The shows are on disk until they are 36 hours old.
        AdShownDBManager db = new AdShownDBManager(AdTestSupport.context());
        // The two addShownAndUpdateCfg calls left two interstitial records on disk.
        assertEquals(2, db.getShowRecordByTypes("interstitial").get("interstitial").size());
        long old = System.currentTimeMillis() - Duration.ofHours(37).toMillis();
        // 37 hours old, one hour past the 36-hour limit, so deleteExpiredData removes it and the
        // count returns to 2.
        db.insertShowRecord("interstitial", "{\"adUnitId\":\"old\",\"ts\":" + old + "}", "s0", "false");
        db.deleteExpiredData();
        assertEquals(2, db.getShowRecordByTypes("interstitial").get("interstitial").size());
    }

    /**
     * The index-th algorithm request in arrival order; get() throws if fewer requests were made.
     */
    private RecordedRequest algorithmRequest(int index) {
        return mSupport.requests.stream().filter(r -> r.getRequestUrl().encodedPath().equals(AdTestSupport.ALGORITHM_PATH))
                .skip(index).findFirst().get();
    }
}

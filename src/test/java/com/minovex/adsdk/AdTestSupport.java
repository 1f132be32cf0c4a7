/*
 * Runs a MockWebServer that records every request and answers per URL path, and points the SDK at
 * it through the system property named by HttpsFixUtil.KEY_API_BASE. It also reports a 4 GB
 * device, then lets tests save configs, start the game and count requests. A test makes one
 * instance before calling init, so the server and property are set before MinovexAd.init runs, and
 * calls shutdown afterwards. waitFor is how every test syncs with the SDK: it repeatedly drains
 * the SDK's single thread and the main looper until a condition holds.
 */
package com.minovex.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.config.remote.HttpsFixUtil;
import com.minovex.adsdk.utils.FileUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support for the ad SDK: the config, price and algorithm servers on this machine, the
 * game's start, and waiting for the SDK's threads.
 */
public class AdTestSupport {
    /**
     * Asset name of the bundled config; the paths below are matched exactly against each request's
     * encoded path, without the query string.
     */
    public static final String CONFIG_FILE = "minovex_ad_config.json";
    public static final String CONFIG_PATH = "/adconfig/v6/production/p1/strategies";
    public static final String PRICE_PATH = "/adconfig/v6.2/adprice/production/p1";
    public static final String ALGORITHM_PATH = "/v1/ibm/ads/config/query";

    public final MockWebServer server = new MockWebServer();
    /** Reply per path; a path without one answers 404. */
    public final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Written from MockWebServer's dispatch thread while the test thread streams over it, hence a
     * concurrent list.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Null until the init listener answers: true on success, false on error, with initError
     * holding the cause.
     */
    public volatile Boolean initResult;
    public volatile AdError initError;
    /**
     * Set by init; tests drive it through pause, stop and start to send the app to the background
     * and back.
     */
    public ActivityController<UnityPlayerActivity> activity;

    public AdTestSupport() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // encodedPath leaves out the query, so one entry answers a path whatever
                // parameters the SDK adds, such as adUnitIds on the price path.
                MockResponse reply = replies.get(request.getRequestUrl().encodedPath());
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // server.url("/") gives the server's root URL on its chosen port; this must be set before
        // init, which is why it happens here.
        System.setProperty(HttpsFixUtil.KEY_API_BASE, server.url("/").toString());
        // A device above the 2 GB line, where the SDK keeps its ad records.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 × 2^30 bytes, 4 GiB.
        memoryInfo.totalMem = 4L << 30;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    /** The bundled config with every user in the algorithm flow domain, saved as a newer config. */
    public static void saveAlgorithmDomainConfig() throws Exception {
        // versionCode 2 makes the saved file newer than the bundled one.
        JSONObject config = shippedConfig().put("versionCode", 2);
        // Only the first bucket of the first flow_domain entry is changed, so the config must keep
        // that shape for this to place users in the algorithm domain.
        config.getJSONObject("abTestParams").getJSONArray("flow_domain").getJSONObject(0)
                .getJSONArray("flow_domain_buckets").getJSONObject(0).put("value", "algorithm");
        FileUtils.saveLocalFile(localConfigFile(), config.toString());
    }

    public static JSONObject shippedConfig() throws Exception {
        return new JSONObject(FileUtils.readAssetFileContent(context(), CONFIG_FILE));
    }

    public static File localConfigFile() {
        return new File(context().getFilesDir() + "/learnings_ad_config/v6.0/ad_config.json");
    }

    /** The game's start: its activity is up, then it calls MinovexAd.init. */
    public void init(String configFile) throws Exception {
        // setup() takes the activity through create, start and resume, so the SDK sees a
        // foreground activity when init starts.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        MinovexAd.init(new AdInitParameter.Builder(context()).setProductionId("p1")
                .setDefaultConfigFileName(configFile).build(), new IInitListener() {
            @Override
            public void onSuccess() {
                initResult = true;
            }

            @Override
            public void onError(AdError error) {
                initError = error;
                initResult = false;
            }
        });
        // Ends on either callback, so the caller must check initResult itself.
        waitFor(() -> initResult != null);
    }

    /** Runs the main looper and the SDK's single thread until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 501 checks, with a 20 ms sleep between them: at least about 10 s before "timed
        // out".
        for (int i = 0; ; i++) {
            CountDownLatch drained = new CountDownLatch(1);
            // The latch task is queued behind any pending single-thread work, so waiting for it
            // lets that work run first.
            ThreadUtils.runOnSingleThread(drained::countDown);
            drained.await(10, TimeUnit.SECONDS);
            // Main-looper tasks may queue more single-thread work, which is why both are drained
            // on each pass instead of once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Counts only exact path matches among recorded requests, including ones answered 404.
     */
    public long count(String path) {
        return requests.stream().filter(r -> r.getRequestUrl().encodedPath().equals(path)).count();
    }

    public void shutdown() throws Exception {
        server.shutdown();
    }
}

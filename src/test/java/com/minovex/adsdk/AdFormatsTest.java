/*
 * Exercises MinovexAd after one process-wide init from AdLoadTestSupport.startOnce, using its
 * saved test config. A load registers a recording listener and waits until the placement is valid.
 * Scheduled work such as banner refresh, reloads and retries runs when idle advances the main
 * looper clock. Outcomes are read from the listener calls and from log lines under AdNetwork and
 * AnalyzeManager.
 */
package com.minovex.adsdk;

import static com.minovex.adsdk.AdLoadTestSupport.count;
import static com.minovex.adsdk.AdLoadTestSupport.idle;
import static com.minovex.adsdk.AdLoadTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.minovex.adsdk.ad.strategy.banner.BannerLoadImpl;
import com.minovex.adsdk.adapter.StubAdapter;
import com.minovex.adsdk.algorithm.AlgorithmControl;
import com.minovex.adsdk.algorithm.AlgorithmManager;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.Platform;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Each format as the game uses it after init, one placement per test: full-screen shows,
 * banner refresh and lifecycle, native and MREC, readiness, and the events analytics gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    /**
     * Shared by all tests; startOnce returns the same instance after the first call.
     */
    private static AdLoadTestSupport sGame;

    @Before
    public void setUp() throws Exception {
        sGame = AdLoadTestSupport.startOnce();
        // Only the recorded listener calls are reset here; the SDK state from earlier tests is
        // not.
        sGame.mCalls.clear();
    }

    /**
     * Registers the recording listener, starts the load and blocks until the placement reports a
     * valid ad at position home.
     */
    private static void loadAndWait(String placement) throws Exception {
        MinovexAd.registerListener(placement, sGame.listener(placement));
        MinovexAd.load(placement);
        AdTestSupport.waitFor(() -> MinovexAd.isValid(placement, "home"));
    }

    private static FrameLayout container() {
        return new FrameLayout(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
    }

    @Test
    public void interstitialShowsOncePerSecondMutedAndReloadsOnClose() throws Exception {
        loadAndWait("inter_main");
        // Muting before the show is checked through the network's show line (muted=true).
        MinovexAd.muteAd(true);
        idle(0);

        assertEquals("in-wf-1", MinovexAd.show("inter_main", "level_end", "s1").getAdUnitId());
        // A second show within the same second is refused and returns empty info.
        assertTrue(MinovexAd.show("inter_main", "level_end", "s2").isEmpty());
        // Runs the queued show and close; the close triggers a reload, which is the fourth
        // recorded call.
        idle(0);
        assertEquals(1, count("AdNetwork", "show interstitial in-wf-1 muted=true"));
        assertEquals(Arrays.asList("inter_main onADLoaded admob", "inter_main onADShow admob",
                "inter_main onADClose admob", "inter_main onADLoaded admob"), sGame.mCalls);
        // Past the interval the next show goes through.
        Thread.sleep(1100);
        // After 1.1 s of real sleep, this show is past the one-second limit and goes through.
        assertEquals("in-wf-1", MinovexAd.show("inter_main", "level_end", "s3").getAdUnitId());
    }

    @Test
    public void bannerRefreshesOnOverrideIntervalAndFollowsPauseResumeDestroy() throws Exception {
        loadAndWait("banner_main");
        FrameLayout container = container();

        assertEquals("bn-wf-1", MinovexAd.showBanner("banner_main", container, "home").getAdUnitId());
        // The banner view placed in the container carries its unit id as its content description.
        assertEquals("bn-wf-1", container.getChildAt(0).getContentDescription());
        // A resume while running restarts the one refresh timer.
        MinovexAd.resumeAd("banner_main");
        // At 19 s there is still only the first show: the resume added neither a second timer nor
        // an early refresh.
        idle(19_000);
        assertEquals(1, count("AdNetwork", "show banner"));
        // admob overrides the placement's 30 s with 20 s.
        idle(1_000);
        // At 20 s the refresh fires, because admob, set as paymentNetwork for these units,
        // overrides 30 s with 20 s.
        assertEquals(2, count("AdNetwork", "show banner"));

        MinovexAd.pauseAd("banner_main");
        // Paused for 60 s, three full intervals, with no refresh.
        idle(60_000);
        assertEquals(2, count("AdNetwork", "show banner"));
        MinovexAd.resumeAd("banner_main");
        // After resume the interval starts again: one more show at 20 s.
        idle(20_000);
        assertEquals(3, count("AdNetwork", "show banner"));

        MinovexAd.destroy("banner_main");
        // Destroy stops refresh for good and empties the container.
        idle(60_000);
        assertEquals(3, count("AdNetwork", "show banner"));
        assertEquals(0, container.getChildCount());

        // A load error an adapter reports without an error reaches the listener, with no reload.
        BannerLoadImpl banner = new BannerLoadImpl("banner_main");
        banner.setAdListener(sGame.listener("banner_main"));
        // A null error must still reach onError.
        banner.onLoadError("bn-wf-1", "r0", null);
        assertTrue(sGame.mCalls.contains("banner_main onError admob"));
    }

    @Test
    public void nativeShowsNativeUnitWithLayoutAndMrecShowsBannerWithSize() throws Exception {
        // Layout and size are set before the loads, since the load lines already show them:
        // 300x250 for mr-1.
        MinovexAd.setLayoutResId("native_main", Platform.ADMOB, android.R.layout.simple_list_item_1);
        MinovexAd.setBannerSize("mrec_main", new BannerSize(300, 250));
        loadAndWait("native_main");
        loadAndWait("mrec_main");
        FrameLayout nativeContainer = container();
        FrameLayout mrecContainer = container();

        assertEquals("nt-wf-1", MinovexAd.showNative("native_main", nativeContainer, "shop", "s1").getAdUnitId());
        assertEquals(1, count("AdNetwork", "show native nt-wf-1 layout=" + android.R.layout.simple_list_item_1));
        // mrec_main is a native placement whose unit has adType banner, so showNative loads and
        // shows it as a banner.
        assertEquals("mr-1", MinovexAd.showNative("mrec_main", mrecContainer, "shop", "s2").getAdUnitId());
        assertEquals(1, count("AdNetwork", "load banner 300x250 mr-1"));
        assertEquals("mr-1", mrecContainer.getChildAt(0).getContentDescription());
        // The native slot refills 2 s after its show.
        idle(2_000);
        assertEquals(2, count("AdNetwork", "load native nt-wf-1"));
    }

    @Test
    public void readinessFollowsValidUnitsAndTheShield() throws Exception {
        assertFalse(MinovexAd.isValid("reward_main", "home"));
        assertTrue(MinovexAd.getValidAdInfo("reward_main", "home").isEmpty());
        assertFalse(MinovexAd.isReady("unknown", "home", "s1"));
        loadAndWait("reward_main");
        assertEquals("rw-wf-1", MinovexAd.getValidAdInfo("reward_main", "home").getAdUnitId());

        // Shield the first two checks of rewarded ads.
        AlgorithmControl.get().createByJson(new JSONObject("{config:{shieldControl:{reward:{allowed:true,times:2}}}}"));
        assertFalse(MinovexAd.isReady("reward_main", "home", "s1"));
        assertFalse(MinovexAd.isReady("reward_main", "home", "s1"));
        assertTrue(MinovexAd.isReady("reward_main", "home", "s1"));
        assertEquals(2, logs("AnalyzeManager", "Server ad_ready").stream().filter(l -> l.contains("reason=shield")).count());
        // A unit the config no longer knows has no shield rule.
        assertTrue(AlgorithmManager.get().isPermitShow("gone-unit"));
    }

    @Test
    public void splashShowsAndItsEventsReachAnalyticsWithUnitAndRevenue() throws Exception {
        // Clicks are on during the show so onADClick and ad_click occur, then off again so later
        // shows are not clicked.
        StubAdapter.setUserClicks(true);
        loadAndWait("splash_main");
        assertEquals("sp-1", MinovexAd.show("splash_main", "launch", "s9").getAdUnitId());
        idle(0);
        StubAdapter.setUserClicks(false);

        assertEquals(1, count("AdNetwork", "show interstitial sp-1"));
        assertTrue(sGame.mCalls.contains("splash_main onADClick admob"));
        // Each lifecycle event goes to Firebase with the unit and placement ids.
        for (String event : new String[]{"ad_request", "ad_fill", "ad_show", "ad_click", "ad_close"}) {
            String line = logs("AnalyzeManager", "Firebase " + event + " ").get(0);
            assertTrue(line, line.contains("ad_unit_id=sp-1") && line.contains("placement_id=splash_main"));
        }
        // Revenue goes to Firebase only, as a double value with its currency.
        assertEquals(Arrays.asList("Firebase ad_impression {adAbTestTag=101_all, ad_type=splash, ad_unit_id=sp-1, "
                + "currency=USD, placement_id=splash_main, platform=admob, value=0.002}"), logs("AnalyzeManager", "ad_impression"));
        // The show event also carries the position and show id passed to show(): launch and s9.
        String show = logs("AnalyzeManager", "Firebase ad_show ").get(0);
        assertTrue(show, show.contains("position=launch") && show.contains("show_id=s9"));
    }
}

package com.minovex.adsdk;

import static com.minovex.adsdk.AdLoadTestSupport.count;
import static com.minovex.adsdk.AdLoadTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The rewarded journey from the game's start: a load asked for before init, every group of the
 * placement loading, the show, its callbacks and the reload on close.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRewardedTest {

    @Test
    public void loadBeforeInitRunsAfterInitThenShowReloadsOnClose() throws Exception {
        AdLoadTestSupport game = new AdLoadTestSupport();
        AdLoadTestSupport.saveTestConfig();
        MinovexAd.load("reward_main");
        idle(0);
        assertEquals(0, count("AdNetwork", "load"));

        game.init();
        AdTestSupport.waitFor(() -> MinovexAd.isReady("reward_main", "home", "s1"));
        // Waterfall's best unit, the bidding winner, MAX and S2S; the second waterfall unit waits.
        for (String unit : new String[]{"rw-wf-1", "rw-bid-1", "rw-max-1", "rw-s2s-1"}) {
            assertEquals(unit, 1, count("AdNetwork", "load reward " + unit));
        }
        assertEquals(0, count("AdNetwork", "load reward rw-wf-2"));

        MinovexAd.registerListener("reward_main", game.listener("reward_main"));
        idle(0);
        ShadowLog.clear();
        // The highest-priced ready unit is shown.
        assertEquals("rw-wf-1", MinovexAd.show("reward_main", "home", "s1").getAdUnitId());
        idle(0);
        assertEquals(Arrays.asList("reward_main onADShow admob", "reward_main onRewardedVideoCompleted rw-wf-1",
                "reward_main onADClose admob", "reward_main onADLoaded admob"), game.mCalls);
        // Closing reloaded the unit that was shown.
        assertEquals(1, count("AdNetwork", "load reward rw-wf-1"));
        assertTrue(MinovexAd.isValid("reward_main", "home"));
    }
}

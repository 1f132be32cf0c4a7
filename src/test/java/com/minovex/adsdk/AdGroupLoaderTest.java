/*
 * Checks the retry timing of the waterfall, bidding, MAX, MSP and S2S loaders. Chosen units are
 * failed in StubAdapter and the main looper clock is stepped with idle. Each loader's placement
 * comes from the config saved by AdLoadTestSupport. Each test counts the load lines logged under
 * AdNetwork to see which units were tried and when.
 */
package com.minovex.adsdk;

import static com.minovex.adsdk.AdLoadTestSupport.count;
import static com.minovex.adsdk.AdLoadTestSupport.idle;
import static com.minovex.adsdk.AdLoadTestSupport.logs;
import static org.junit.Assert.assertEquals;

import com.minovex.adsdk.adapter.StubAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The retry rule of each group loader, with units the stand-in network leaves unfilled, and the
 * bidding winner and floor.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGroupLoaderTest {

    @Before
    public void setUp() throws Exception {
        AdLoadTestSupport.startOnce();
    }

    /**
     * Marks each named unit to fail or succeed its loads in StubAdapter.
     */
    private static void fail(boolean fail, String... adUnitIds) {
        for (String adUnitId : adUnitIds) {
            StubAdapter.setLoadFail(adUnitId, fail);
        }
    }

    private static long loads(String adUnitId) {
        return count("AdNetwork", "load reward " + adUnitId);
    }

    @Test
    public void waterfallTriesUnitsByPriceThenRestartsWithBackOff() throws Exception {
        fail(true, "wf-a", "wf-b", "wf-c");
        MinovexAd.load("wf_test");
        idle(0);
        // Units are tried by price, highest first: wf-b at 5, wf-c at 4, wf-a at 3, all within one
        // idle(0).
        assertEquals(Arrays.asList("admob load reward wf-b", "admob load reward wf-c", "admob load reward wf-a"),
                logs("AdNetwork", "load reward"));
        // After the last unit: from the top again in 2 s, then 4 s.
        idle(1_999);
        // 1999 ms after the round there is no restart yet; at 2000 ms wf-b is loaded again.
        assertEquals(1, loads("wf-b"));
        idle(1);
        assertEquals(2, loads("wf-b"));
        // The next restart waits 4 s: at 3999 ms there are still two loads.
        idle(3_999);
        assertEquals(2, loads("wf-b"));
        // wf-b now fills on the third round, so wf-c is not tried again and stays at two loads.
        fail(false, "wf-b");
        idle(1);
        assertEquals(3, loads("wf-b"));
        assertEquals(2, loads("wf-c"));
        AdTestSupport.waitFor(() -> MinovexAd.isValid("wf_test", "home"));
    }

    @Test
    public void biddingLoadsTheHighestBidAtOrAboveItsFloorAfterAFailedRound() throws Exception {
        fail(true, "bid-a", "bid-b", "bid-c");
        MinovexAd.load("bid_test");
        idle(0);
        // No unit bids in the first round.
        assertEquals(3, count("AdNetwork", "no bid"));
        // No bid at all: a new round in 2 s. bid-c then bids under its floor of 3.
        fail(false, "bid-a", "bid-b", "bid-c");
        // bid-c bids 2.5, under its floor of 3, so it drops out.
        StubAdapter.setBidEcpm("bid-c", 2.5);
        idle(2_000);

        // Only the highest bid, facebook's 5.0 from bid-b, is loaded.
        assertEquals(Arrays.asList("facebook load reward bid-b"), logs("AdNetwork", "load reward"));
        assertEquals(1, count("AdNetwork", "bidding result bid-c win=false bids[] win applovinmax=3.0"));
        assertEquals(1, count("AdNetwork", "bidding result bid-b win=true bids[admob=3.0, facebook=5.0]"));
        assertEquals(1, count("AdNetwork", "bidding result bid-a win=false bids[admob=3.0, facebook=5.0]"));
        AdTestSupport.waitFor(() -> "bid-b".equals(MinovexAd.getValidAdInfo("bid_test", "home").getAdUnitId()));
    }

    @Test
    public void maxRetriesEachFailedUnitWithItsOwnBackOff() throws Exception {
        fail(true, "max-a");
        MinovexAd.load("max_test");
        idle(0);
        // max-b fills at once and is not loaded again; only the failed max-a retries.
        assertEquals(1, loads("max-b"));
        idle(2_000);
        // max-a retries after 2 s, then after a further 4 s, at 6 s in all.
        assertEquals(2, loads("max-a"));
        idle(3_999);
        assertEquals(2, loads("max-a"));
        idle(1);
        assertEquals(3, loads("max-a"));
        assertEquals(1, loads("max-b"));
    }

    @Test
    public void mspAndS2SRetryAFailedUnitEvery60Seconds() throws Exception {
        fail(true, "msp-a", "s2s-a");
        MinovexAd.load("msp_test");
        MinovexAd.load("s2s_test");
        // Both retry on a fixed 60 s: one load before, a second at 60 s and a third at 120 s, with
        // no growth.
        idle(59_999);
        assertEquals(1, count("AdNetwork", "load interstitial msp-a"));
        assertEquals(1, loads("s2s-a"));
        idle(1);
        assertEquals(2, count("AdNetwork", "load interstitial msp-a"));
        assertEquals(2, loads("s2s-a"));
        idle(60_000);
        assertEquals(3, count("AdNetwork", "load interstitial msp-a"));
        assertEquals(3, loads("s2s-a"));
    }
}

/*
 * Shows that the price fetched during init sets the eCPM of inter_main's waterfall units and so
 * their order. It also checks AdPrice parsing rules on their own, and that a 304 from the price
 * server is reported as a failure through getRemoteAdPrice. The waterfall is re-sorted inside the
 * wait, because the prices arrive asynchronously after init.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minovex.adsdk.core.AdGroup;
import com.minovex.adsdk.core.AdGroupType;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.AdPriceManager;
import com.minovex.adsdk.core.config.model.AdPrice;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prices from the price server set the waterfall units' eCPM and so their order.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePriceTest {
    private AdTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new AdTestSupport();
        mSupport.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(304));
    }

    @After
    public void tearDown() throws Exception {
        mSupport.shutdown();
    }

    @Test
    public void pricesReorderTheWaterfall() throws Exception {
        mSupport.replies.put(AdTestSupport.PRICE_PATH, AdTestSupport.json(
                "{\"data\":[{\"adUnitId\":\"in-wf-2\",\"ecpm\":9.5},{\"adUnitId\":\"in-wf-1\",\"ecpm\":0}]}"));
        mSupport.init(AdTestSupport.CONFIG_FILE);
        mSupport.waitFor(() -> mSupport.count(AdTestSupport.PRICE_PATH) == 1);
        // getPath includes the query string, hence startsWith instead of the exact match used by
        // count.
        String ids = mSupport.requests.stream().filter(r -> r.getPath().startsWith(AdTestSupport.PRICE_PATH))
                .findFirst().get().getRequestUrl().queryParameter("adUnitIds");
        // Ids are sent as quoted JSON strings; the MAX unit rw-max-1 is not asked for.
        assertTrue(ids.contains("\"in-wf-1\"") && ids.contains("\"in-wf-2\"") && !ids.contains("rw-max-1"));

        AdGroup waterfall = DataRepository.get().getPlacementAdUnit("inter_main").getAdGroupMap().get(AdGroupType.WATERFALL);
        mSupport.waitFor(() -> {
            // Sorting on every pass picks up prices that landed since the last pass; the wait ends
            // once in-wf-2 is first.
            waterfall.getLastAdGroup().sortByPrice();
            return waterfall.getLastAdGroup().getAdUnits().get(0).getAdUnitId().equals("in-wf-2");
        });
        assertEquals(9.5, waterfall.getLastAdGroup().getAdUnits().get(0).getEcpm(), 0);
        // An ecpm of 0 is no price: the unit keeps its plan price.
        assertEquals(6.0, waterfall.getLastAdGroup().getAdUnits().get(1).getEcpm(), 0);
    }

    @Test
    public void priceParseRulesAndFailures() throws Throwable {
        Map<String, AdPrice> prices = AdPrice.getFromJson(new JSONArray(
                "[{\"adUnitId\":\"a\",\"ecpm\":1.5},{\"adUnitId\":\"a\",\"ecpm\":2},{\"adUnitId\":\"\",\"ecpm\":3},{\"adUnitId\":\"b\",\"ecpm\":-1}]"));
        assertEquals(1, prices.size());
        assertEquals(2.0, prices.get("a").getEcpm(), 0);
        try {
            // An entry without ecpm makes the whole parse throw IllegalArgumentException.
            AdPrice.getFromJson(new JSONArray("[{\"adUnitId\":\"b\"}]"));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Unlike the config server, a 304 from the price server is a failure.
        mSupport.replies.put(AdTestSupport.PRICE_PATH, new MockResponse().setResponseCode(304));
        mSupport.init(AdTestSupport.CONFIG_FILE);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // failure::set is passed as the price callback and stores whatever Throwable the fetch
        // reports.
        AdPriceManager.get().getRemoteAdPrice(failure::set);
        mSupport.waitFor(() -> failure.get() != null);
        assertNotNull(failure.get());
    }
}

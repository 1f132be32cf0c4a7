/*
 * Checks that when the algorithm server answers with status code -1 and tag "ctrl", a user placed
 * in the algorithm domain still gets the local config. The config is typed as the algorithm
 * control group, does not count as algorithm type, keeps the local reward_main placement and
 * carries the reply's tag.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.minovex.adsdk.common.util.ConfigTypeUtils;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.AdConfigManager;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user the algorithm server puts in its control group runs the local config, tagged as control.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmControlGroupTest {
    private AdTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new AdTestSupport();
        // 304 keeps the config server from replacing the saved config during the test.
        mSupport.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(304));
        mSupport.replies.put(AdTestSupport.ALGORITHM_PATH,
                AdTestSupport.json("{\"status\":{\"code\":-1},\"data\":{\"adAbTestTag\":\"ctrl\"}}"));
    }

    @After
    public void tearDown() throws Exception {
        mSupport.shutdown();
    }

    @Test
    public void controlGroupFallsBackToLocalConfig() throws Exception {
        // Must come before init so that init reads the algorithm-domain config and makes exactly
        // one algorithm request.
        AdTestSupport.saveAlgorithmDomainConfig();
        mSupport.init(AdTestSupport.CONFIG_FILE);

        assertTrue(mSupport.initResult);
        assertEquals(1, mSupport.count(AdTestSupport.ALGORITHM_PATH));
        assertEquals(AdConfigManager.CONFIG_TYPE_ALGORITHM_CONTROL, AdConfigManager.get().getConfigType());
        assertFalse(ConfigTypeUtils.isAlgorithmType());
        assertNotNull(DataRepository.get().getPlacementAdUnit("reward_main"));
        assertEquals("ctrl", DataRepository.get().getABTestTag());
    }
}

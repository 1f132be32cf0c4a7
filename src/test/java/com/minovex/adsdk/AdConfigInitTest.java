/*
 * Runs SDK init through AdTestSupport on the bundled config file and reads the outcome back from
 * DataRepository, CheckAdConfig and LocalConfigProcessor. Each test gets its own AdTestSupport,
 * whose config endpoint answers 304, so what is asserted comes from the local config. Broken
 * configs are built by editing a fresh copy of the shipped JSON. The choice between the saved and
 * the bundled config is tested by writing the saved file before each read.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagManager;
import com.minovex.adsdk.core.AdGroupType;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.CheckAdConfig;
import com.minovex.adsdk.core.config.model.AdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.processor.LocalConfigProcessor;
import com.minovex.adsdk.utils.FileUtils;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Init from the bundled config: plans per placement, the check that rejects a config, and which
 * of the bundled and the saved config is used.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigInitTest {
    private AdTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new AdTestSupport();
        // 304 Not Modified from the remote config endpoint means no newer config arrives, so the
        // bundled or saved file decides every result.
        mSupport.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(304));
    }

    @After
    public void tearDown() throws Exception {
        mSupport.shutdown();
    }

    @Test
    public void initFromBundledConfigPicksPlansAndGroups() throws Exception {
        mSupport.init(AdTestSupport.CONFIG_FILE);

        assertTrue(mSupport.initResult);
        DataRepository repository = DataRepository.get();
        for (String placement : new String[]{"reward_main", "inter_main", "banner_main", "native_main"}) {
            assertNotNull(placement, repository.getPlacementAdUnit(placement));
        }
        // reward_main comes from its AB bucket, the others from placementDefaultConf.
        assertEquals("101", repository.getAdUnit("rw-wf-1").getStrategyId());
        // Units from placementDefaultConf carry the strategy id "void", while the AB-bucket unit
        // above carries 101.
        assertEquals("void", repository.getAdUnit("in-wf-1").getStrategyId());
        // Only placements resolved through placementDefaultConf are listed as backups: inter_main
        // is, reward_main is not.
        assertFalse(repository.getAllBackupPlacement().contains("reward_main"));
        assertTrue(repository.getAllBackupPlacement().contains("inter_main"));
        assertEquals("101_all", repository.getABTestTag());
        // Each unit knows the loader group it belongs to.
        assertEquals(AdGroupType.MAX, repository.getAdUnit("rw-max-1").getAdGroupType());
        assertEquals(AdGroupType.LEARNINGS, repository.getAdUnit("rw-s2s-1").getAdGroupType());
        assertEquals(AdGroupType.MSP, repository.getAdUnit("in-msp-1").getAdGroupType());
        assertEquals(AdGroupType.WATERFALL, repository.getAdUnit("in-wf-1").getAdGroupType());
        // The remote config was asked for with the version in use.
        mSupport.waitFor(() -> mSupport.count(AdTestSupport.CONFIG_PATH) == 1);
        // versionCode=1 is the version of the bundled config now in use.
        assertEquals("1", mSupport.requests.get(0).getRequestUrl().queryParameter("versionCode"));
    }

    @Test
    public void initWithoutBundledConfigReportsError() throws Exception {
        // A file name that does not exist must fail init and leave an error.
        mSupport.init("missing.json");

        assertFalse(mSupport.initResult);
        assertNotNull(mSupport.initError);
    }

    @Test
    public void checkRejectsBrokenConfigs() throws Exception {
        // Each edit starts from a fresh shipped copy and breaks one thing: a unit without price, a
        // unit on facebook, a default naming plan p_gone, a flow domain without buckets, no
        // networkConfig.
        expectRejected(c -> c.optJSONArray("planList").optJSONObject(1).optJSONArray("optionAdUnits")
                .optJSONObject(0).remove("price"));
        expectRejected(c -> c.optJSONArray("planList").optJSONObject(1).optJSONArray("optionAdUnits")
                .optJSONObject(0).put("requestNetwork", "facebook"));
        expectRejected(c -> c.optJSONObject("placementDefaultConf").put("inter_main", "p_gone"));
        expectRejected(c -> c.optJSONObject("abTestParams").optJSONArray("flow_domain").optJSONObject(0)
                .remove("flow_domain_buckets"));
        expectRejected(c -> c.remove("networkConfig"));
        // The unedited copy must pass, so each rejection above comes from its single edit.
        CheckAdConfig.checkConfig(AdConfig.getFromJson(AdTestSupport.shippedConfig().toString()));
    }

    @Test
    public void savedConfigWinsUnlessBundledIsNewer() throws Exception {
        JSONObject saved = AdTestSupport.shippedConfig();
        // The saved copy differs in one entry, so the plan list shows which copy was read.
        saved.optJSONObject("placementDefaultConf").put("native_main", "p_inter");
        FileUtils.saveLocalFile(AdTestSupport.localConfigFile(), saved.toString());
        // Same version: the saved copy.
        assertTrue(localResult().getAllPlan().contains("native_main:p_inter"));

        // Version 0 is older than the bundled 1, so the bundled plan p_native and its version come
        // back.
        saved.put("versionCode", 0);
        FileUtils.saveLocalFile(AdTestSupport.localConfigFile(), saved.toString());
        AdConfigResult result = localResult();
        assertTrue(result.getAllPlan().contains("native_main:p_native"));
        assertEquals(1, result.getVersionCode());
    }

    /**
     * Reads the local config the way init does, from the bundled file name and the saved file, for
     * the current AB user tag data.
     */
    private static AdConfigResult localResult() throws Exception {
        AdInitParameter parameter = new AdInitParameter.Builder(AdTestSupport.context())
                .setDefaultConfigFileName(AdTestSupport.CONFIG_FILE).build();
        return new LocalConfigProcessor(parameter, new AbCenterHelper(AdTestSupport.context(), AbCenterHelper.From.AD_SDK))
                .getAdConfigResult(AbUserTagManager.get().generaAbUserTagData());
    }

    /**
     * Lets edits call JSONObject methods that throw the checked JSONException.
     */
    private interface Change {
        void apply(JSONObject config) throws Exception;
    }

    /**
     * Only IllegalArgumentException counts as a rejection. The AssertionError from fail is not
     * caught, so an accepted config fails the test.
     */
    private static void expectRejected(Change change) throws Exception {
        JSONObject config = AdTestSupport.shippedConfig();
        change.apply(config);
        try {
            CheckAdConfig.checkConfig(AdConfig.getFromJson(config.toString()));
            fail("accepted " + config);
        } catch (IllegalArgumentException expected) {
        }
    }
}

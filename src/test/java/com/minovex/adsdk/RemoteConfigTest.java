/*
 * Points init at the local server and exercises the config path two ways. In
 * newerConfigIsSavedAndApplied, a newer config arrives during init and is saved to disk, but the
 * SDK's version code stays 1 until updateAdConfig is called. Then the changed inter_main unit
 * replaces the old one. In notModifiedIsNoErrorAndFailureIsOne, getRemoteAdConfig is called
 * directly, and the resulting failures are sorted through RemoteConfigError.generate.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.remote.RemoteConfigError;
import com.minovex.adsdk.utils.ConfigUtils;
import com.minovex.adsdk.utils.FileUtils;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The config server after init: 304 changes nothing, a failure is told apart from it, and a newer
 * config is saved and applied by updateAdConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private AdTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new AdTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        mSupport.shutdown();
    }

    @Test
    public void newerConfigIsSavedAndApplied() throws Exception {
        JSONObject newer = AdTestSupport.shippedConfig().put("versionCode", 2);
        // planList index 1 is taken as the interstitial plan; renaming it and mapping inter_main
        // to it in placementDefaultConf makes the change visible only through inter_main.
        JSONObject interPlan = newer.optJSONArray("planList").optJSONObject(1).put("planId", "p_inter2");
        // Replaces the plan's second unit, in-wf-2, which is why in-wf-2 must be absent once the
        // update is applied.
        interPlan.optJSONArray("optionAdUnits").optJSONObject(1).put("adUnitId", "in-wf-3");
        newer.optJSONObject("placementDefaultConf").put("inter_main", "p_inter2");
        // The config server's body wraps the config in a "data" object.
        mSupport.replies.put(AdTestSupport.CONFIG_PATH, AdTestSupport.json(new JSONObject().put("data", newer).toString()));
        mSupport.init(AdTestSupport.CONFIG_FILE);
        mSupport.waitFor(() -> AdTestSupport.localConfigFile().exists());
        assertEquals(2, new JSONObject(FileUtils.readLocalFileContent(AdTestSupport.localConfigFile())).getLong("versionCode"));
        // The file is on disk at version 2 while the SDK still reports 1: saving alone does not
        // apply a config.
        assertEquals(1, ConfigUtils.getAdVersionCode());

        MinovexAd.updateAdConfig();

        mSupport.waitFor(() -> ConfigUtils.getAdVersionCode() == 2);
        mSupport.waitFor(() -> hasUnit("inter_main", "in-wf-3"));
        assertFalse(hasUnit("inter_main", "in-wf-2"));
    }

    @Test
    public void notModifiedIsNoErrorAndFailureIsOne() throws Exception {
        mSupport.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(304));
        mSupport.init(AdTestSupport.CONFIG_FILE);
        mSupport.waitFor(() -> mSupport.count(AdTestSupport.CONFIG_PATH) == 1);
        // A 304 leaves no local config file behind.
        assertFalse(AdTestSupport.localConfigFile().exists());

        RemoteConfigError notModified = remoteError();
        assertTrue(notModified.isConfigNotUpdate());

        mSupport.replies.put(AdTestSupport.CONFIG_PATH, new MockResponse().setResponseCode(500));
        RemoteConfigError failed = remoteError();
        assertFalse(failed.isConfigNotUpdate());
        // A 500 is reported as a network error, not as "not updated", and also writes nothing to
        // disk.
        assertEquals(RemoteConfigError.ERROR_CODE_NETWORK, failed.getErrorCode());
        assertFalse(AdTestSupport.localConfigFile().exists());
    }

    private RemoteConfigError remoteError() throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // onSuccess does nothing, so a successful fetch leaves failure null and waitFor ends with
        // "timed out".
        AdConfigManager.get().getRemoteAdConfig(new AdConfigManager.AdConfigResultListener() {
            @Override
            public void onSuccess(AdConfigResult adConfigResult) {
            }

            @Override
            public void onFail(Throwable throwable) {
                failure.set(throwable);
            }
        });
        mSupport.waitFor(() -> failure.get() != null);
        // Maps the raw failure to a RemoteConfigError, which is what tells a 304 apart from a real
        // failure.
        return RemoteConfigError.generate(failure.get());
    }

    private static boolean hasUnit(String placement, String adUnitId) {
        // Throws NullPointerException if the placement is not in the repository.
        for (AdUnit unit : DataRepository.get().getPlacementAdUnit(placement).getAdUnits()) {
            if (unit.getAdUnitId().equals(adUnitId)) {
                return true;
            }
        }
        return false;
    }
}

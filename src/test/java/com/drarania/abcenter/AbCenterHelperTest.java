/*
 * Feeds AbCenterHelper one fixed v6 config and checks the result computed for a user id and group
 * id. The checks cover the flow-domain value, the strategy group tag, the plan value and its extra
 * info. Each call builds a fresh helper, so equal results for one id show the assignment stays
 * stable across helper instances.
 */
package com.drarania.abcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarania.abcenter.model.v6.AbConfigV6;
import com.drarania.abcenter.model.v6.AbResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AbCenterHelperTest {

    // Domain 1 splits 0-89 normal / 90-99 algorithm; strategy 100 (normal users only) splits
    // plan 12 / plan 13; strategy 300 is for group "vip" only.
    private static final String CONFIG = "{\"flow_domain\":[{\"id\":\"1\",\"domain_tag\":\"mo_flow_domain\","
            + "\"flow_domain_buckets\":[{\"start\":0,\"end\":89,\"value\":\"normal\"},{\"start\":90,\"end\":99,\"value\":\"algorithm\"}]}],"
            + "\"v6_strategy\":[{\"id\":\"100\",\"domain_id\":\"1\",\"domain_tag_value\":\"normal\",\"groups\":["
            + "{\"tag\":\"100_a\",\"start\":0,\"end\":49,\"params\":{\"interstitial\":12}},"
            + "{\"tag\":\"100_b\",\"start\":50,\"end\":99,\"params\":{\"interstitial\":13}}]},"
            + "{\"id\":\"300\",\"type\":\"strategy\",\"group_id\":\"vip\",\"groups\":[{\"tag\":\"300_vip\",\"start\":0,\"end\":99,\"params\":{\"reward\":\"vip\"}}]}]}";

    /**
     * Builds a helper as the AD_SDK caller, sets user and group, parses CONFIG and computes with
     * null as the second argument.
     */
    private static AbResult calculate(String uid, String groupId) throws Exception {
        AbCenterHelper helper = new AbCenterHelper(RuntimeEnvironment.getApplication(), AbCenterHelper.From.AD_SDK);
        helper.setUserId(uid);
        helper.setGroupId(groupId);
        return helper.calculateAbResult(AbConfigV6.getFromJson(new JSONObject(CONFIG)), null);
    }

    @Test
    public void bucketIsStableForAUserAndDiffersAcrossUsers() throws Exception {
        // acc-1 falls in bucket 49 of strategy 100, acc-3 in bucket 55.
        AbResult first = calculate("acc-1", null);
        assertEquals("100_a", first.getAllTag());
        assertEquals("100_a", calculate("acc-1", null).getAllTag());
        assertEquals("100_b", calculate("acc-3", null).getAllTag());
        Set<String> tags = new HashSet<>();
        // A loose spread check: 40 other ids must reach both halves of the 0-49 / 50-99 split.
        for (int i = 0; i < 40; i++) {
            tags.add(calculate("user-" + i, null).getAllTag());
        }
        assertTrue(tags.containsAll(java.util.Arrays.asList("100_a", "100_b")));
        // An integer plan id stays "12", and the extra info names strategy and domain.
        AbResult.AbResultData data = first.getAllDataMap().get("interstitial");
        // The JSON integer 12 must come back as "12", not "12.0".
        assertEquals("12", String.valueOf(data.getValue()));
        // The extra info ties the value to its strategy id and the domain that gated it.
        assertEquals("100", data.getExtraInfo().get("ad_strategy_id"));
        assertEquals("1", data.getExtraInfo().get("domain_id"));
    }

    @Test
    public void domainValueAndGroupIdGateStrategies() throws Exception {
        // acc-2 falls in bucket 99 of domain 1: algorithm, so strategy 100 skips it.
        AbResult algorithm = calculate("acc-2", null);
        assertEquals("algorithm", algorithm.getFlowDomainData().get("mo_flow_domain"));
        // Strategy 100 requires the domain value "normal", so a user in the algorithm range gets
        // no interstitial value.
        assertNull(algorithm.getAllDataMap().get("interstitial"));
        assertEquals("normal", calculate("acc-1", null).getFlowDomainData().get("mo_flow_domain"));

        // Strategy 300 is limited to group "vip", so group "other" gets no reward value.
        assertNull(calculate("acc-1", "other").getAllDataMap().get("reward"));
        AbResult.AbResultData vip = calculate("acc-1", "vip").getAllDataMap().get("reward");
        // The result type comes from the strategy's "type":"strategy" entry.
        assertEquals(AbResult.AbResultType.STRATEGY, vip.getType());
        assertEquals("300_vip", vip.getTag());
    }

    @Test
    public void noConfigGivesAnEmptyResult() {
        AbCenterHelper helper = new AbCenterHelper(RuntimeEnvironment.getApplication(), AbCenterHelper.From.AD_SDK);
        // A null config yields empty maps rather than null maps or an exception.
        AbResult result = helper.calculateAbResult(null, null);
        assertTrue(result.getAllDataMap().isEmpty());
        assertTrue(result.getFlowDomainData().isEmpty());
    }
}

/*
 * Validates a parsed ad configuration before it is used, and throws IllegalArgumentException
 * naming the first field that fails. checkConfig runs three passes in a fixed order: the A/B test
 * section, then the per-field shape of placements, plans, ad units and networks, and finally the
 * cross-references between them. The cross-reference pass only works once the shape pass has
 * rejected null lists and maps. A separate public overload applies a lighter shape check to the
 * algorithm-driven config, and isPlanResultError tests whether strategy results cover every
 * placement.
 */
package com.minovex.adsdk.core.config;

import android.text.TextUtils;

import com.drarania.abcenter.model.v6.AbConfigV6;
import com.drarania.abcenter.model.v6.AbFlowDomainTree;
import com.minovex.adsdk.core.config.model.AdConfig;
import com.minovex.adsdk.core.config.model.AdConfigResult;
import com.minovex.adsdk.core.config.model.AlgorithmAdConfig;
import com.minovex.adsdk.core.config.model.AlgorithmPlacement;
import com.minovex.adsdk.core.config.model.NetworkConfig;
import com.minovex.adsdk.core.config.model.OptionAdUnit;
import com.minovex.adsdk.core.config.model.Plan;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckAdConfig {

    public static final int SDK_INIT_ERROR_CHECK_CONFIG = 0;
    public static final int SDK_INIT_ERROR_PARSE_CONFIG = 1;

    /**
     * True only for a non-null list with at least one element.
     */
    public static boolean isListValid(List<?> list) {
        return list != null && !list.isEmpty();
    }

    private static long string2Long(String value) {
        try {
            return Long.parseLong(value);
        } catch (Throwable e) {
            return 0;
        }
    }


    /**
     * Order matters: checkGlobal iterates planList and networkConfigList without null checks, so
     * checkAdConfig must first reject null or empty lists and an empty placement map. Nothing is
     * returned; a config that gets through without an exception passes all three passes.
     */
    public static void checkConfig(AdConfig adConfig) {
        if (adConfig == null) {
            throw new IllegalArgumentException("adConfig is null");
        }

        checkAbConfig(adConfig);

        checkAdConfig(adConfig);

        checkGlobal(adConfig);

    }

    /**
     * Requires a non-null A/B section with non-empty strategy and flow-domain lists, and requires
     * each flow-domain tree to carry an id, a domain tag and at least one bucket.
     */
    private static void checkAbConfig(AdConfig adConfig) {
        AbConfigV6 abConfigV6 = adConfig.getAbTestParams();
        checkNull(abConfigV6, "abTestParams");
        checkListNullOrEmpty(abConfigV6.getStrategyList(), "v6_strategy");
        checkListNullOrEmpty(abConfigV6.getFlowDomainList(), "flow_domain");

        List<AbFlowDomainTree> flowDomainTreeList = abConfigV6.getFlowDomainList();
        for (AbFlowDomainTree tree : flowDomainTreeList) {
            checkNull(tree.getId(), "flow_domain");
            checkNull(tree.getDomainTag(), "domain_tag");
            checkListNullOrEmpty(tree.getFlowDomainBucketList(), "flow_domain_buckets");
        }
    }

    /**
     * Returns true when the map is null or any placement key in placementDefaultConf has no
     * non-null result. For example, with placements {banner, splash} and results only for banner,
     * the splash lookup returns null and the method returns true. placementDefaultConf must be
     * non-null.
     */
    public static boolean isPlanResultError(AdConfig adConfig, Map<String, AdConfigResult.StrategyResult> planResultMap) {
        if (planResultMap == null) {
            return true;
        }
        Set<String> placement = adConfig.getPlacementDefaultConf().keySet();
        for (String key : placement) {
            if (planResultMap.get(key) == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cross-reference pass. Each placement's default planId must name an existing plan. Each
     * requestNetwork used by any plan's ad units must also appear in the network config list.
     */
    private static void checkGlobal(AdConfig adConfig) {
        // 检查placementDefaultConf中的planId是否在planList中
        Set<String> placementName = adConfig.getPlacementDefaultConf().keySet();
        for (String key : placementName) {
            checkNull(adConfig.getPlacementDefaultConf().get(key), "placementDefaultConf");
            checkPlanIdInPlanList(adConfig.getPlanList(), adConfig.getPlacementDefaultConf().get(key));
        }

        // 检查network对应的requestNetwork是否覆盖plan中的
        Set<String> planSet = new HashSet<>();
        // Collects the distinct networks that plans actually request; duplicates across plans
        // collapse in the set.
        for (Plan plan : adConfig.getPlanList()) {
            List<OptionAdUnit> optionAdUnits = plan.getOptionAdUnits();
            for (OptionAdUnit optionAdUnit : optionAdUnits) {
                planSet.add(optionAdUnit.getRequestNetwork());
            }
        }

        // Declared networks may be a superset of the requested ones; only a requested network with
        // no config fails.
        Set<String> networkSet = new HashSet<>();
        List<NetworkConfig> networkConfigList = adConfig.getNetworkConfigList();
        for (NetworkConfig networkConfig : networkConfigList) {
            networkSet.add(networkConfig.getRequestNetwork());
        }

        // Matching uses exact string equality and is case-sensitive. If plans use netA and netB
        // but only netA is configured, this throws "netB is not contains".
        checkContainsStringSet(networkSet, planSet);
    }

    /**
     * Shape pass. It needs a non-empty placement map with non-null values, a non-empty plan list
     * and a non-empty network list. Each ad unit must have non-empty strings, a positive priority
     * and a positive price.
     */
    private static void checkAdConfig(AdConfig adConfig) {
        // 检查默认的placementDefaultConf是否为空
        checkMapNullOrEmpty(adConfig.getPlacementDefaultConf(), "placementDefaultConf");
        Set<String> placementName = adConfig.getPlacementDefaultConf().keySet();
        for (String key : placementName) {
            checkNull(adConfig.getPlacementDefaultConf().get(key), "placementDefaultConf");
        }

        // 检查planList是否为空
        checkListNullOrEmpty(adConfig.getPlanList(), "planList");
        for (Plan plan : adConfig.getPlanList()) {
            checkListNullOrEmpty(plan.getOptionAdUnits(), "optionAdUnits");
            for (OptionAdUnit optionAdUnit : plan.getOptionAdUnits()) {
                checkNull(optionAdUnit, "optionAdUnit");
                checkStringNullOrEmpty(optionAdUnit.getAdType(), "adType");
                checkStringNullOrEmpty(optionAdUnit.getAdUnitId(), "adUnitId");
                checkStringNullOrEmpty(optionAdUnit.getGroupName(), "groupName");
                checkStringNullOrEmpty(optionAdUnit.getIdType(), "idType");
                // Zero and negative values are both rejected for priority and price.
                checkInt(optionAdUnit.getPriority(), "priority");
                checkStringNullOrEmpty(optionAdUnit.getRequestNetwork(), "requestNetwork");
                checkDouble(optionAdUnit.getPrice(), "price");
            }
            // A plan's own names are checked only after all of its ad units have passed.
            checkStringNullOrEmpty(plan.getPlacementName(), "placementName");
            checkStringNullOrEmpty(plan.getPlacementType(), "placementType");
        }

        // 检查networkConfig是否为空
        checkListNullOrEmpty(adConfig.getNetworkConfigList(), "networkConfig");
        for (NetworkConfig networkConfig : adConfig.getNetworkConfigList()) {
            checkNull(networkConfig, "networkConfig");
            checkStringNullOrEmpty(networkConfig.getAppId(), "appId");
            checkStringNullOrEmpty(networkConfig.getRequestNetwork(), "requestNetwork");
        }
    }


    /**
     * Lighter check than the AdConfig pass. Ad units here need no groupName, priority or price. No
     * check ties placements to networks.
     */
    public static void checkAdConfig(AlgorithmAdConfig algorithmAdConfig) {
        checkNull(algorithmAdConfig, "algorithmAdConfig");
        checkListNullOrEmpty(algorithmAdConfig.getPlacements(), "placements");

        for (AlgorithmPlacement algorithmPlacement : algorithmAdConfig.getPlacements()) {
            Plan plan = algorithmPlacement.getPlan();
            checkNull(plan, "plan");
            checkStringNullOrEmpty(plan.getPlacementName(), "placementName");
            checkStringNullOrEmpty(plan.getPlacementType(), "placementType");
            checkListNullOrEmpty(plan.getOptionAdUnits(), "optionAdUnits");

            for (OptionAdUnit optionAdUnit : plan.getOptionAdUnits()) {
                checkNull(optionAdUnit, "optionAdUnit");
                checkStringNullOrEmpty(optionAdUnit.getAdType(), "adType");
                checkStringNullOrEmpty(optionAdUnit.getAdUnitId(), "adUnitId");
                checkStringNullOrEmpty(optionAdUnit.getIdType(), "idType");
                checkStringNullOrEmpty(optionAdUnit.getRequestNetwork(), "requestNetwork");
            }
        }

        checkListNullOrEmpty(algorithmAdConfig.getNetworkConfig(), "networkConfig");
        for (NetworkConfig networkConfig : algorithmAdConfig.getNetworkConfig()) {
            checkNull(networkConfig, "networkConfig");
            checkStringNullOrEmpty(networkConfig.getAppId(), "appId");
            checkStringNullOrEmpty(networkConfig.getRequestNetwork(), "requestNetwork");
        }
    }



    /**
     * Linear search by planId. planId is already known to be non-null, and a plan with a null id
     * simply never matches.
     */
    private static void checkPlanIdInPlanList(List<Plan> planList, String planId) {
        for (Plan plan : planList) {
            if (planId.equals(plan.getPlanId())) return;
        }

        throw new IllegalArgumentException(planId + " is not in PlanList");
    }


    /**
     * Throws on the first target string that is absent. An empty target set passes.
     */
    private static void checkContainsStringSet(Set<String> containsStringSet, Set<String> targetStringSet) {
        for (String targetString : targetStringSet) {
            if (!containsStringSet.contains(targetString)) {
                throw new IllegalArgumentException(targetString + " is not contains");
            }
        }
    }

    private static void checkListNullOrEmpty(List<?> list, String argName) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException(argName + " is null or empty");
        }
    }

    private static void checkMapNullOrEmpty(Map<?,?> map, String argName) {
        if (map == null || map.isEmpty()) {
            throw new IllegalArgumentException(argName + " is null or empty");
        }
    }

    private static void checkNull(Object object, String argName) {
        if (object == null) {
            throw new IllegalArgumentException(argName + " is null");
        }
    }

    /**
     * TextUtils.isEmpty rejects only null and zero-length strings, so a string of spaces passes.
     */
    private static void checkStringNullOrEmpty(String value, String argName) {
        if(TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(argName + " is null or empty");
        }
    }

    /**
     * The message reads "<= 0" because zero is rejected along with negative values.
     */
    private static void checkInt(int value, String argName) {
        if (value <= 0) {
            throw new IllegalArgumentException(argName + " is <= 0");
        }
    }

    private static void checkDouble(double value, String argName) {
        if (value <= 0) {
            throw new IllegalArgumentException(argName + " is <= 0");
        }
    }
}

package com.minovex.adsdk.debug;

/**
 * Debug switches of the ad SDK. All are off in a release build; nothing in the app turns them on.
 */
public class AdDebugManager {
    private static final String TAG = "ADSDK_AdDebugManager";

    private boolean mTestAdConfig;
    private String mTestAdConfigName;
    private boolean mForceAlgorithmFlowDomain;
    private boolean mTestAlgorithmAdConfig;
    private String mTestAlgorithmAdConfigName;
    private boolean mDevMode;
    private boolean mAlgorithmTestMode;

    private static class Holder {
        private static final AdDebugManager singleton = new AdDebugManager();
    }

    private AdDebugManager() {
    }

    public static AdDebugManager get() {
        return Holder.singleton;
    }

    /**
     * Read the ad config from the test asset and never from the server.
     */
    public boolean isTestAdConfig() {
        return mTestAdConfig;
    }

    public String getTestAdConfigName() {
        return mTestAdConfigName;
    }

    public boolean isForceAlgorithmFlowDomain() {
        return mForceAlgorithmFlowDomain;
    }

    /**
     * Read the algorithm config from the test asset instead of the algorithm server.
     */
    public boolean isTestAlgorithmAdConfig() {
        return mTestAlgorithmAdConfig;
    }

    public String getTestAlgorithmAdConfigName() {
        return mTestAlgorithmAdConfigName;
    }

    /**
     * Use the stage config server.
     */
    public boolean isDevMode() {
        return mDevMode;
    }

    /**
     * Mark algorithm requests with the debug header.
     */
    public boolean isAlgorithmTestMode() {
        return mAlgorithmTestMode;
    }
}

package com.minovex.abtest.business;

import android.os.Bundle;

import com.drarania.abcenter.util.AbCenterAnalyzeUtil;

public class AbEventManager {
    private static final String TAG = "AbEventManager";

    /**
     * One analytics event "ab_strategy" with the tag, or several tags comma-joined.
     */
    public static void sendStrategyEvent(String tags) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tags);
        AbCenterAnalyzeUtil.sendEvent("ab_strategy", bundle);
    }
}

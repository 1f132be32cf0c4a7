/*
 * Records when SDK init succeeded as boot-relative elapsed realtime, held volatile so other
 * threads see the latest mark.
 */
package com.minovex.adsdk.utils;

import android.os.SystemClock;

/**
 * Time anchors of the SDK start.
 */
public class TimeAnchorUtils {
    private static final String TAG = "ADSDK_TimeAnchorUtils";

    private static volatile long sInitSuccessTime;

    public static void markInitSuccess() {
        sInitSuccessTime = SystemClock.elapsedRealtime();
    }

}

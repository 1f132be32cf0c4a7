/*
 * Formats epoch milliseconds as local time with the zone offset in a fixed US-locale pattern.
 */
package com.minovex.adsdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final String TAG = "ADSDK_DateUtils";

    /**
     * Local time with zone offset, e.g. "2024-05-01 13:45:10 +0200".
     */
    public static String formatDate(long timeMillis) {
        // A new SimpleDateFormat on each call means no formatter instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(timeMillis));
    }
}

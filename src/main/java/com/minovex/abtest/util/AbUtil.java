/*
 * Holds a single static helper that flattens a string collection into one comma-separated value,
 * keeping elements in iteration order.
 */
package com.minovex.abtest.util;

import java.util.Collection;

public class AbUtil {
    private static final String TAG = "AbUtil";

    /**
     * Comma-joined, no spaces; "" for null.
     */
    public static String collectionToString(Collection<String> collection) {
        return collection == null ? "" : String.join(",", collection);
    }
}

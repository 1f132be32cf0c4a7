/*
 * Null-or-empty checks for maps, lists and collections. Each treats a null argument the same as an
 * empty one, so callers need no separate null test.
 */
package com.drarania.abcenter.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CheckUtil {
    private static final String TAG = "AbCenter_CheckUtil";

    public static boolean isMapNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isListNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

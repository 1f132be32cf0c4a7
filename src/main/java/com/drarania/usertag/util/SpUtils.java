/*
 * Gives the one preferences file that holds all tag keys; the luid uses its own file.
 */
package com.drarania.usertag.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

    private static final String SP_NAME = "learnings_user_tag";

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}

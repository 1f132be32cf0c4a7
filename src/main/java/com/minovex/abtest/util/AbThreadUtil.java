package com.minovex.abtest.util;

import android.os.Handler;
import android.os.Looper;

public class AbThreadUtil {
    private static final String TAG = "AbThreadUtil";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs at once on the main thread, else posts to it (in order with Activity.runOnUiThread).
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}

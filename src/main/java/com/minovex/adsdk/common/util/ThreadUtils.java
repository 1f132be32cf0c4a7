/*
 * Static helpers hand a Runnable to one of three executors that are created when the class loads;
 * the Handler is bound to the main Looper, so the class can be loaded from any thread.
 */
package com.minovex.adsdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: the main thread (always posted, never run inline), one single thread for
 * ordered background work, and a pool for network I/O.
 */
public class ThreadUtils {
    private static final String TAG = "ADSDK_ThreadUtils";

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Daemon threads never keep the process alive by themselves; tasks given to this executor run
     * one after another in the order they were submitted.
     */
    private static final ExecutorService sSingleExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "minovex-single");
        thread.setDaemon(true);
        return thread;
    });
    private static final ExecutorService sIOExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "minovex-io");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnUiThread(Runnable runnable) {
        sUiHandler.post(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        sUiHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance, delayed ones included; a run
     * already in progress is not stopped.
     */
    public static void removeUiThreadCallbacks(Runnable runnable) {
        sUiHandler.removeCallbacks(runnable);
    }

    public static void runOnSingleThread(Runnable runnable) {
        sSingleExecutor.execute(runnable);
    }

    public static void runOnIOThread(Runnable runnable) {
        sIOExecutor.execute(runnable);
    }
}

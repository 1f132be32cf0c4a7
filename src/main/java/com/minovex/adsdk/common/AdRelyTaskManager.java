package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs work that waits on a condition, named by a key: a task for an open key runs at once on the
 * caller's thread, otherwise it waits in order until the key is marked. Keys in use:
 * "task_key_app_enter_front" (the app came to the foreground once) and "task_key_sdk_init".
 */
public class AdRelyTaskManager {
    private static final String TAG = "ADSDK_AdRelyTaskManager";

    private final Set<String> mCanDealKeys = new HashSet<>();
    private final Map<String, List<Runnable>> mWaitingTasks = new HashMap<>();

    private static class Holder {
        private static final AdRelyTaskManager singleton = new AdRelyTaskManager();
    }

    private AdRelyTaskManager() {
    }

    public static AdRelyTaskManager getInstance() {
        return Holder.singleton;
    }

    public void dealTask(String key, Runnable task) {
        synchronized (this) {
            if (!mCanDealKeys.contains(key)) {
                LogUtil.i(TAG, "wait for " + key);
                List<Runnable> tasks = mWaitingTasks.get(key);
                if (tasks == null) {
                    tasks = new ArrayList<>();
                    mWaitingTasks.put(key, tasks);
                }
                tasks.add(task);
                return;
            }
        }
        task.run();
    }

    /**
     * Opens the key and runs its waiting tasks, in the order they came, on the caller's thread.
     */
    public void markTaskCanDeal(String key) {
        List<Runnable> tasks;
        synchronized (this) {
            if (!mCanDealKeys.add(key)) {
                return;
            }
            LogUtil.i(TAG, "can deal " + key);
            tasks = mWaitingTasks.remove(key);
        }
        if (tasks != null) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }
}

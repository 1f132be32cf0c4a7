/*
 * Counts started activities to tell foreground from background, and passes activity lifecycle
 * events on to registered listeners. init registers this object with one Application,
 * unregistering it from any earlier one, and reads the process importance to set the starting
 * count. The first time the app reaches the foreground, it opens the TASK_KEY_APP_ENTER_FRONT gate
 * instead of reporting a return. After that, each step from 0 to 1 started activities calls
 * onBackToForeground, and each step from 1 to 0 calls onBackground. The listener list is
 * copy-on-write, so a listener can be added while events are being delivered.
 */
package com.minovex.adsdk.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import com.minovex.adsdk.common.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: tells listeners about them and about the app going to the
 * background and coming back, and opens the "task_key_app_enter_front" gate of AdRelyTaskManager
 * the first time the app is in the foreground.
 */
public class AppStatus implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ADSDK_AppStatus";

    public static final String TASK_KEY_APP_ENTER_FRONT = "task_key_app_enter_front";

    private final List<AppStatusListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    /**
     * Number of started, not yet stopped activities; 0 means the app is in the background.
     */
    private int mStartedCount;
    /**
     * Set once; it keeps the first foreground entry from being reported as a return.
     */
    private boolean mHasBeenForeground;

    private static class Holder {
        private static final AppStatus singleton = new AppStatus();
    }

    private AppStatus() {
    }

    public static AppStatus getInstance() {
        return Holder.singleton;
    }

    /**
     * When an activity is already showing (init from a running activity), the app counts as in
     * the foreground at once, since its start was missed.
     */
    public void init(Application application) {
        // The same application again changes nothing, so the callbacks are never registered twice.
        if (mApplication == application) {
            return;
        }
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Reset before the check, so a switch to another Application starts from background unless
        // the process is in the foreground now.
        mStartedCount = 0;
        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            mStartedCount = 1;
            mHasBeenForeground = true;
            // Tasks waiting on this key run here, on the caller's thread, before init returns.
            AdRelyTaskManager.getInstance().markTaskCanDeal(TASK_KEY_APP_ENTER_FRONT);
        }
    }

    public Application getApplication() {
        return mApplication;
    }

    public void addAppStatusListener(AppStatusListener listener) {
        mListeners.add(listener);
    }

    public boolean isAppInBackground() {
        return mStartedCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (AppStatusListener listener : mListeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        // Only the step from 0 to 1 matters: with one activity already started, a second start
        // makes the count 2 and returns here.
        if (mStartedCount != 1) {
            return;
        }
        LogUtil.i(TAG, "app in foreground");
        if (!mHasBeenForeground) {
            mHasBeenForeground = true;
            AdRelyTaskManager.getInstance().markTaskCanDeal(TASK_KEY_APP_ENTER_FRONT);
            // Returns without calling onBackToForeground, because the first entry is not a return.
            return;
        }
        for (AppStatusListener listener : mListeners) {
            listener.onBackToForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (AppStatusListener listener : mListeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AppStatusListener listener : mListeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Floored at 0: an activity started before init and stopped after it would otherwise push
        // the count to -1; onBackground still fires at 0.
        mStartedCount = Math.max(0, mStartedCount - 1);
        if (mStartedCount == 0) {
            LogUtil.i(TAG, "app in background");
            for (AppStatusListener listener : mListeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (AppStatusListener listener : mListeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    public interface AppStatusListener {
        void onBackground();

        void onBackToForeground();

        void onActivityCreated(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityDestroyed(Activity activity);
    }
}

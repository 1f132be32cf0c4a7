package com.minovex.adsdk.core.config;

import android.app.Activity;
import android.app.Application;

import com.minovex.adsdk.common.AppStatus;

/**
 * Hands the host Application to AppStatus, which keeps it and follows its activities; the config
 * side reads it here.
 */
public class AdLifecycleManager {
    private static final String TAG = "ADSDK_AdLifecycleManager";

    private static class Holder {
        private static final AdLifecycleManager singleton = new AdLifecycleManager();
    }

    private AdLifecycleManager() {
    }

    public static AdLifecycleManager get() {
        return Holder.singleton;
    }

    public void init(Application application) {
        AppStatus.getInstance().init(application);
    }

    public Application getApplication() {
        return AppStatus.getInstance().getApplication();
    }

    /**
     * An AppStatusListener with empty bodies; subclasses override what they need.
     */
    public static class SimpleActivityStatusListener implements AppStatus.AppStatusListener {
        @Override
        public void onBackground() {
        }

        @Override
        public void onBackToForeground() {
        }

        @Override
        public void onActivityCreated(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

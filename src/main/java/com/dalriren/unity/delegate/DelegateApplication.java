/*
 * Delegates are built reflectively in attachBaseContext, so the list is complete before onCreate,
 * and every later callback walks that same list. Each forwarding method calls super first and then
 * the delegates in list order. With no usable meta-data the list stays empty, and the callbacks
 * run only the framework's code.
 */
package com.dalriren.unity.delegate;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application. Every meta-data entry whose value is "IAppDelegate" names a delegate
 * class; each is created once and gets the lifecycle callbacks.
 */
public class DelegateApplication extends Application {
    private static final String TAG = "DelegateApplication";
    private static final String DELEGATE_VALUE = "IAppDelegate";

    private final List<IAppDelegate> mDelegates = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // metaData stays null if the package lookup fails or the manifest declares none, and both
        // cases leave the list empty.
        Bundle metaData = null;
        try {
            ApplicationInfo info = base.getPackageManager().getApplicationInfo(base.getPackageName(),
                    PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no meta-data", e);
        }
        if (metaData != null) {
            for (String key : metaData.keySet()) {
                // Only the value is compared, and the key itself is taken as the fully qualified
                // class name. get returns an Object, so a non-string value never equals the
                // constant.
                if (!DELEGATE_VALUE.equals(metaData.get(key))) {
                    continue;
                }
                try {
                    // Any failure here is caught by the Exception handler below and logged, and
                    // that key is skipped. This covers a missing class, no usable no-argument
                    // constructor, or a class that does not implement IAppDelegate
                    // (ClassCastException).
                    mDelegates.add((IAppDelegate) Class.forName(key).getDeclaredConstructor().newInstance());
                    Log.i(TAG, "delegate created: " + key);
                } catch (Exception e) {
                    Log.e(TAG, "cannot create delegate " + key, e);
                }
            }
        }
        // Delegates receive the base context here, while the later callbacks pass the Application
        // itself.
        for (IAppDelegate delegate : mDelegates) {
            delegate.onAttachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (IAppDelegate delegate : mDelegates) {
            delegate.onCreate(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IAppDelegate delegate : mDelegates) {
            delegate.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (IAppDelegate delegate : mDelegates) {
            delegate.onLowMemory(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (IAppDelegate delegate : mDelegates) {
            delegate.onTerminate(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (IAppDelegate delegate : mDelegates) {
            delegate.onTrimMemory(this, level);
        }
    }
}

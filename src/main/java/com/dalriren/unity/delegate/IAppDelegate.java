package com.dalriren.unity.delegate;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * A piece of app start-up work; DelegateApplication forwards its lifecycle callbacks to each one.
 */
public interface IAppDelegate {

    void onCreate(Application application);

    void onAttachBaseContext(Context base);

    void onConfigurationChanged(Application application, Configuration newConfig);

    void onLowMemory(Application application);

    void onTerminate(Application application);

    void onTrimMemory(Application application, int level);
}

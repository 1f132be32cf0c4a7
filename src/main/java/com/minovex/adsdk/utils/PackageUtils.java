package com.minovex.adsdk.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageUtils {
    private static final String TAG = "ADSDK_PackageUtils";

    /**
     * Who is calling the config servers: "android/<package>/<versionName>".
     */
    public static String getLearningsCaller(Context context) {
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (Throwable ignore) {
        }
        return "android/" + packageName + "/" + versionName;
    }

    /**
     * Total device memory in MB, 0 when unknown.
     */
    public static double getDeviceRAM(Application application) {
        if (application == null) {
            return 0;
        }
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / 1024.0 / 1024.0;
    }
}

/*
 * Builds the caller id sent to the config servers and reads the device's total memory.
 */
package com.minovex.adsdk.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.drarania.abcenter.util.AbCenterUtil;

public class PackageUtils {
    private static final String TAG = "ADSDK_PackageUtils";

    /**
     * Who is calling the config servers: "android/<package>/<versionName>".
     */
    public static String getLearningsCaller(Context context) {
        // E.g. "android/com.example.app/1.2.0", with the version name taken from AbCenterUtil.
        return "android/" + context.getPackageName() + "/" + AbCenterUtil.getVersionName(context);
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
        // totalMem is in bytes and is divided by 1024 twice to give MB, e.g. 4,294,967,296 bytes
        // gives 4096.0.
        return memoryInfo.totalMem / 1024.0 / 1024.0;
    }
}

/*
 * Static readers of package and memory facts that fall back to defaults instead of throwing.
 * Version name and install time come from the app's own PackageInfo; RAM values come from
 * ActivityManager.
 */
package com.drarania.usertag.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

public class DeviceUtil {

    private static final double GB = 1024.0 * 1024.0 * 1024.0;

    /**
     * Any lookup failure gives null, which the callers turn into "" or 0.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The package's first install time in ms, 0 when unknown. */
    public static long getFirstInstallTime(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.firstInstallTime;
    }

    public static double getRamGb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Total memory in binary gigabytes: 4294967296 bytes gives 4.0.
        return memoryInfo.totalMem / GB;
    }

    public static boolean isLowRamDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.isLowRamDevice();
    }
}

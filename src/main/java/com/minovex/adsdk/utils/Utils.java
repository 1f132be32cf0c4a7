package com.minovex.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.drarania.usertag.LearningsUserTag;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Small helpers of the ad SDK. The device getters feed request headers and never return null.
 */
public class Utils {
    private static final String TAG = "ADSDK_Utils";
    // The store where the user-tag bridge keeps the same id.
    private static final String PREFS_NAME = "learnings_user_tag_bridge";
    private static final String KEY_LEARNINGS_ID = "learnings_id";

    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceBrandName() {
        return nonNull(Build.BRAND);
    }

    public static String getOsHardwareModel() {
        return nonNull(Build.MODEL);
    }

    /**
     * "<width>x<height>" in pixels.
     */
    public static String getDeviceResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * "wifi", "cellular", "other", "none" or "unknown".
     */
    public static String getNetworkStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "cellular";
            }
            return "other";
        } catch (Throwable e) {
            return "unknown";
        }
    }

    /**
     * The user-tag SDK's luid, "" before it has one.
     */
    public static String getCacheLuid(Context context) {
        return nonNull(LearningsUserTag.getLuid(context));
    }

    /**
     * This install's learnings id, made once and shared with the user-tag SDK.
     */
    public static synchronized String getLearningsId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String learningsId = prefs.getString(KEY_LEARNINGS_ID, null);
        if (learningsId == null) {
            learningsId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_LEARNINGS_ID, learningsId).apply();
        }
        return learningsId;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}

package com.drarania.unity.usertag;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.minovex.adsdk.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

/**
 * The user-tag SDK's settings for the bridge's init: product id, debug and show-log from the
 * manifest's meta-data, the two ids generated once and kept; the install time is left to the SDK.
 * Read on the UI task of init, from UnityPlayer.currentActivity.
 */
class BridgeSettings {

    private static final String META_PRODUCT_ID = "com.drarania.unity.usertag.PRODUCT_ID";
    private static final String META_DEBUG = "com.drarania.unity.usertag.DEBUG";
    private static final String META_SHOW_LOG = "com.drarania.unity.usertag.SHOW_LOG";
    private static final String SP_NAME = "learnings_user_tag_bridge";

    private static Bundle metaData() {
        Activity activity = UnityPlayer.currentActivity;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? Bundle.EMPTY : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    private static synchronized String storedId(String key) {
        SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(key, id).apply();
        }
        return id;
    }

    static String getProductionId() {
        return metaData().getString(META_PRODUCT_ID, "");
    }

    // The ad SDK's own store of it, which its algorithm requests send.
    static String getLearningsId() {
        return Utils.getLearningsId(UnityPlayer.currentActivity);
    }

    static String getUuid() {
        return storedId("uuid");
    }

    // 0: the SDK takes the package's first install time itself, on its first init only.
    static long getInstallTime() {
        return 0;
    }

    static boolean isDebug() {
        return metaData().getBoolean(META_DEBUG, false);
    }

    static boolean isShowLog() {
        return metaData().getBoolean(META_SHOW_LOG, false);
    }
}

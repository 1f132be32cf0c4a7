/*
 * Routes ad events to GameAnalytics by their name. Names starting with "grt_" go through
 * sendGrtEvent, which can also send a "fb_mobile_purchase" event when the name matches the
 * Facebook target for the current country. "ad_impression" can also send a custom-named event when
 * CustomEventHelper's checks pass, and any other name is sent unchanged. Each decision reads
 * static settings held in CustomEventHelper. The default Facebook target name comes from manifest
 * metadata, which the constructor reads.
 */
package com.dalriren.unity.adsdk.analytcs_delegate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalriren.unity.adsdk_analytics_with_delegate.R;
import com.drarania.unity.analytics.GameAnalytics;
import com.minovex.adsdk.common.IAdEventListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * 同于接收广告触发的事件
 */

public class AdEventListener implements IAdEventListener {
    /**
     * Default Facebook target name; it is static, so a constructor that finds metadata changes it
     * for every instance.
     */
    private static String sFacebookGrtEventName = "grt_30_adsvalue_1000";

    /**
     * Needs UnityPlayer.currentActivity to be set; any failure here (no activity, no metadata
     * bundle, missing key) is caught and the default name stays.
     */
    public AdEventListener() {
        try{
            PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // The metadata key is itself a string resource, so the key comes from resources and
            // its value from the manifest.
            String grtEventName = metaData.getString(UnityPlayer.currentActivity.getString(R.string.adsdk_analytics_event_name));
            if (!TextUtils.isEmpty(grtEventName)) {
                sFacebookGrtEventName = grtEventName;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("AdEventListener：", "facebook event name：" + sFacebookGrtEventName);
    }


    /**
     * 发送数据
     */
    public void sendEvent(Context context, String eventName, Bundle bundle) {

        // 打点
        if (eventName.startsWith("grt_")) {
            // Every grt_ event is still sent to GameAnalytics; the Facebook purchase event is sent
            // in addition to it.
            sendGrtEvent(context, eventName, bundle);
        } else if (TextUtils.equals("ad_impression", eventName)) {
            sendAdImpressionEvent(context, eventName, bundle);
        } else {
            GameAnalytics.send(eventName, bundle);
        }
    }

    /**
     * 自定义grt 打点
     */
    private void sendGrtEvent(Context context, String eventName, Bundle bundle) {

        // 向 facebook 发送 fb_mobile_purchase 事件
        sendFacebookPurchaseEvent(context, eventName, bundle);

        // The third argument is 15 when the name is in the list given to setGrtAFEventNames, else
        // 14; with a list of ["grt_10"], "grt_10" sends 15 and "grt_20" sends 14.
        GameAnalytics.send(eventName, bundle, CustomEventHelper.isAfGrtEvent(eventName) ?
                15 : 14);
    }

    /**
     * 向 facebook 发送 fb_mobile_purchase 事件
     */
    private void sendFacebookPurchaseEvent(Context context, String eventName, Bundle bundle) {
        // The first entry whose isSameCountry matches replaces the default; entries are checked in
        // the order they were added, so the earliest matching area wins.
        String facebookGrtEventName = sFacebookGrtEventName;
        // A copy taken under the lock, so concurrent addFacebookGrtData calls do not affect this
        // loop.
        List<FacebookPurchaseData> facebookPurchaseDataList = CustomEventHelper.getFacebookGrtDataList();
        if (facebookPurchaseDataList != null) {
            for (FacebookPurchaseData facebookPurchaseData : facebookPurchaseDataList) {
                if (facebookPurchaseData.isSameCountry(context)) {
                    facebookGrtEventName = facebookPurchaseData.getGrtEventName();
                    break;
                }
            }
        }

        // Only the single target name triggers the purchase event; with target
        // "grt_30_adsvalue_1000", an event "grt_10_adsvalue_500" sends nothing extra.
        if (TextUtils.equals(facebookGrtEventName, eventName)) {
            // The bundle is copied so the caller's bundle never gets the added fb_currency key.
            Bundle fbBundle = new Bundle();
            fbBundle.putAll(bundle);
            String currency = fbBundle.getString("currency", "");
            double value = fbBundle.getDouble("value", 0.0d);
            fbBundle.putString("fb_currency", currency);

            // value is also passed on its own; a missing "value" gives 0.0 and a missing
            // "currency" gives "".
            GameAnalytics.send("fb_mobile_purchase", fbBundle, value, 2);
        }
    }


    /**
     * 向 af 发送自定义 grt 事件，并发送 ad_impression 事件
     */
    private void sendAdImpressionEvent(Context context, String eventName, Bundle bundle) {

        // The extra event is sent only while the name is set, the live day is in range and the
        // media source matches; ad_impression itself is always sent below.
        if (CustomEventHelper.isAfCustomGrtEvent()) {
            Bundle afBundle = new Bundle();
            afBundle.putAll(bundle);
            String currency = afBundle.getString("currency", "");
            double value = afBundle.getDouble("value", 0.0d);
            afBundle.putString("af_currency", currency);
            // The copy keeps all original keys and adds af_currency and af_revenue, mirroring
            // currency and value.
            afBundle.putDouble("af_revenue", value);

            GameAnalytics.sendEvent(CustomEventHelper.getCustomGrtEventName(), afBundle, 1);
        }

        GameAnalytics.send(eventName, bundle, 4);
    }


    /**
     * The reflection check runs on every call; its result is not cached.
     */
    public void setEventProperty(Context context, String key, String value) {
        if (isCanSetEventProperty()) {
            GameAnalytics.setEventProperty(key, value);
        } else {
            GameAnalytics.setUserProperty(key, value, 4);
        }
    }

    /**
     * 判断是否有 setEventProperty 这个方法
     */
    private boolean isCanSetEventProperty() {
        boolean canSetEventProperty = false;
        try{
            // A lookup by name; if GameAnalytics lacks the method, the exception leaves the flag
            // false and the direct setEventProperty call is never reached.
            Class<?> gameAnalyticsClass = Class.forName("com.drarania.unity.analytics.GameAnalytics");
            gameAnalyticsClass.getMethod("setEventProperty", String.class, String.class);
            canSetEventProperty = true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return canSetEventProperty;
    }
}

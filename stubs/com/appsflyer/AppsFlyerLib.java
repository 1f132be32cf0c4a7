// Stand-in for the AppsFlyer attribution SDK: the attribution service can't be reached here.
// start() answers on the main thread: organic conversion data when a dev key is set, a failure
// when none is. Each start() answers again, as the SDK does on each launch.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mDevKey;
    private AppsFlyerConversionListener mListener;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        mDevKey = devKey;
        mListener = listener;
        return this;
    }

    public void start(Context context) {
        final String devKey = mDevKey;
        final AppsFlyerConversionListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(devKey)) {
                listener.onConversionDataFail("devKey is missing");
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("af_status", "Organic");
            data.put("af_message", "organic install");
            data.put("is_first_launch", true);
            listener.onConversionDataSuccess(data);
        });
    }
}

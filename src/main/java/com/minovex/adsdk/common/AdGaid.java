package com.minovex.adsdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minovex.adsdk.common.util.LogUtil;

/**
 * The Google advertising id. The lookup blocks, so call it off the main thread.
 */
public class AdGaid {
    private static final String TAG = "ADSDK_AdGaid";

    private volatile String mGaid;

    private static class Holder {
        private static final AdGaid singleton = new AdGaid();
    }

    private AdGaid() {
    }

    public static AdGaid getInstance() {
        return Holder.singleton;
    }

    /**
     * The id, looked up once; "" when Play services can't give one.
     */
    public String getGaid(Context context) {
        if (TextUtils.isEmpty(mGaid)) {
            try {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                mGaid = id == null ? "" : id;
            } catch (Throwable e) {
                LogUtil.e(TAG, "getGaid fail", e);
                return "";
            }
        }
        return mGaid;
    }
}

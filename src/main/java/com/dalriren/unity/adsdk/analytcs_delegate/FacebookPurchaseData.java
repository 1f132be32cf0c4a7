package com.dalriren.unity.adsdk.analytcs_delegate;

import android.content.Context;

import com.drarania.abcenter.util.AbCenterUtil;

/**
 * A Facebook GRT event name for one area, an ISO-3166 country code.
 */
public class FacebookPurchaseData {
    private static final String TAG = "FacebookPurchaseData";
    private final String mArea;
    private final String mGrtEventName;

    public FacebookPurchaseData(String area, String grtEventName) {
        mArea = area;
        mGrtEventName = grtEventName;
    }

    public String getGrtEventName() {
        return mGrtEventName;
    }

    // The SIM's country, else the network's, else the locale's.
    public boolean isSameCountry(Context context) {
        return context != null && mArea.equalsIgnoreCase(AbCenterUtil.getCountry(context));
    }
}

package com.dalriren.unity.adsdk.analytcs_delegate;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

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

    public boolean isSameCountry(Context context) {
        return context != null && mArea.equalsIgnoreCase(country(context));
    }

    // The SIM's country, else the network's, else the locale's.
    private static String country(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
                return tm.getSimCountryIso();
            }
            if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
                return tm.getNetworkCountryIso();
            }
        }
        return Locale.getDefault().getCountry();
    }
}

package com.drarania.abcenter.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AbCenterUtil {
    private static final String TAG = "AbCenter_AbCenterUtil";

    // Nulls are kept, so a missing experiment value reaches Unity as {"key":null}.
    private static final Gson sGson = new GsonBuilder().serializeNulls().create();

    public static Gson getGson() {
        return sGson;
    }

    /**
     * JSON numbers come back as Double.
     */
    public static <T> List<T> getListFromJson(String json) {
        return sGson.fromJson(json, TypeToken.getParameterized(List.class, Object.class).getType());
    }

    public static String toJsonString(Object object) {
        return sGson.toJson(object);
    }

    /**
     * "" for a null object, a missing key or a JSON null.
     */
    public static String optString(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return "";
        }
        return object.optString(key);
    }

    /**
     * Lower-case ISO country of the SIM, else of the network, else of the locale; "" when none is
     * known.
     */
    public static String getCountry(Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
                    return tm.getSimCountryIso().toLowerCase(Locale.US);
                }
                if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
                    return tm.getNetworkCountryIso().toLowerCase(Locale.US);
                }
            }
        }
        String country = Locale.getDefault().getCountry();
        return country == null ? "" : country.toLowerCase(Locale.US);
    }

    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Throwable e) {
            return "";
        }
    }
}

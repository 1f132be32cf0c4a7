/*
 * Asks an algorithm ad-config service, with a signed blocking POST, for ad configuration and
 * returns the reply's "data" object as a string. The constructor sets a single whole-call timeout
 * and picks the dev or production host from isDebug alone; dev mode is not consulted.
 * requestConfig builds a JSON body from the AB user info, the session id, a fresh page-view id,
 * the requested ad type and AdRecordManager's filled-not-shown ads and latest events. It signs
 * that body with an MD5 over body, timestamp and secret key, and sends app and device details as
 * headers. When the reply's status code is -1, it records a control-group marker and tag in static
 * fields, which the static getters expose to every caller. This class only ever sets those static
 * fields and never clears them.
 */
package com.minovex.adsdk.core.config.remote;

import android.content.Context;
import android.text.TextUtils;

import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.algorithm.AdRecordManager;
import com.minovex.adsdk.common.AdGaid;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.DateUtils;
import com.minovex.adsdk.utils.IBMUtils;
import com.minovex.adsdk.utils.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class AlgorithmConfigLoader {
    private final String TAG = "ADSDK_AlgorithmConfigLoader";

    private final OkHttpClient mOkHttpClient;

    private final String mUrl;
    private final AdInitParameter mInitParameter;
    /**
     * Shared by all instances and set only when a reply carries the control-group code; it stays
     * null until then.
     */
    private static String sAlgorithmControlTag;
    /**
     * Status code in the reply that marks the user as being in the algorithm control group.
     */
    private static final int ALGORITHM_CONTROL_GROUP_CODE = -1;
    /**
     * Defaults to 0, and is set to -1 once a control-group reply arrives.
     */
    private static int sResponseCode;

    /**
     * Maps an AdType to the needAdType string and to the record filter used in the request body.
     */
    public enum AlgorithmConfigType {
        CONFIG_TYPE_BANNER("banner"),
        CONFIG_TYPE_INTERSTITIAL("interstitial"),
        CONFIG_TYPE_REWARDED("reward"),
        CONFIG_TYPE_ALL("all");

        private String name;

        public String getName() {
            return name;
        }

        AlgorithmConfigType(String name) {
            this.name = name;
        }

        /**
         * Banner, interstitial and rewarded map to their own entries; any other AdType falls back
         * to CONFIG_TYPE_ALL. A null type throws NullPointerException in the switch.
         */
        public static AlgorithmConfigType getRequestAdType(AdType type) {
            switch (type) {
                case BANNER:
                    return CONFIG_TYPE_BANNER;
                case INTERSTITIAL:
                    return CONFIG_TYPE_INTERSTITIAL;
                case REWARDED:
                    return CONFIG_TYPE_REWARDED;
                default:
                    return CONFIG_TYPE_ALL;
            }
        }
    }

    public AlgorithmConfigLoader(AdInitParameter initParameter) {
        // Uses the init parameter's algorithm timeout, in milliseconds, as the whole-call limit.
        this(initParameter, initParameter.getAlgorithmTimeOut());
    }

    public AlgorithmConfigLoader(AdInitParameter initParameter, long timeout) {
        mInitParameter = initParameter;

        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(message -> LogUtil.i(TAG, "getRemoteConfig: " + message));
        if (initParameter.isShowLog()) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        // callTimeout bounds the entire call, including connect, write and read. A timeout of 3000
        // aborts any request still running after 3 s; a timeout of 0 means no limit in OkHttp.
        mOkHttpClient = HttpsFixUtil.getFixHttpsBuilder()
                .addInterceptor(loggingInterceptor)
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        // 最后拼接得是api地址
        String apiUrl = initParameter.isDebug() ? "https://algorithm-api-dev.example" :
                "https://algorithm-api.example";


        // Query parameters (sign, ts) are added per request in requestConfig.
        mUrl = apiUrl.concat("/v1/ibm/ads/config/query");
    }

    /**
     * Blocks for up to the call timeout and throws on any failure. On a control-group reply it
     * also updates the static fields before returning data.
     */
    public String requestConfig(AbUserTagData abUserTagData, AlgorithmConfigType configType) throws Throwable {
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        Context context = mInitParameter.getContext();
        long timeStamp = System.currentTimeMillis();
        // 注入预置数据
        final String strABUserInfo = abUserTagData.toJson(context);
        // Passes the media source to IBMUtils on every request, as a side effect before signing.
        IBMUtils.setMediaSource(abUserTagData.getMediaSource());
        String sessionId = StatsIdStore.get().getSid();
        JSONObject jsonRequestData = new JSONObject();
        jsonRequestData.put("sessionId", sessionId);
        jsonRequestData.put("abUserInfo", strABUserInfo);
        // A new random id for each call, so two requests never share a pvId.
        jsonRequestData.put("pvId", UUID.randomUUID().toString());
        jsonRequestData.put("needAdType", configType.getName());
        jsonRequestData.put("filledNotShowAds", AdRecordManager.get().getFilledNotShow(configType));
        jsonRequestData.put("latestEvents", AdRecordManager.get().getLatestEvents(configType));

        final String strRequestData = jsonRequestData.toString();

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The same timeStamp feeds the sign, the ts parameter and the client_time header. The
        // signed string must match the body exactly, which holds because the request body at the
        // next steps is made from strRequestData itself. With ts 1000, sign = md5(body + "1000" +
        // key).
        builder.addQueryParameter("sign", Utils.md5(strRequestData + timeStamp + IBMUtils.getSecretKey()));
        builder.addQueryParameter("ts", String.valueOf(timeStamp));

        RequestBody requestBody = RequestBody.create(strRequestData, mediaType);
        Headers.Builder headerBuilder = new Headers.Builder();
        // Device RAM is rounded to 4 decimals, half-up, before sending, e.g. 3.14159 becomes
        // "3.1416".
        headerBuilder.add("country", AbCenterUtil.getCountry(context).toUpperCase())
                .add("timezone", TimeZone.getDefault().getID())
                .add("client_time", DateUtils.formatDate(timeStamp))
                .add("platform", "android")
                .add("app", context.getPackageName())
                .add("app_version", AbCenterUtil.getVersionName(context))
                .add("device_category", abUserTagData.getDeviceCategory())
                .add("device_brand_name", Utils.getDeviceBrandName())
                .add("device_os_hardware_model", Utils.getOsHardwareModel())
                .add("device_ram", String.valueOf(BigDecimal.valueOf(abUserTagData.getDeviceRam())
                        .setScale(4, RoundingMode.HALF_UP).doubleValue()))
                .add("device_resolution", Utils.getDeviceResolution(context))
                .add("network_status", Utils.getNetworkStatus(context))
                .add("luid", Utils.getCacheLuid(context))
                .add("learnings_id", Utils.getLearningsId(context))
                .add("first_install_time", String.valueOf(abUserTagData.getFirstInstallTime()))
                .add("device_advertising_id", AdGaid.getInstance().getGaid(context))
                .add("product_id", mInitParameter.getProductionId());

        // Algorithm test mode adds a debug header; otherwise the header is left out entirely.
        if (AdDebugManager.get().isAlgorithmTestMode()) {
            headerBuilder.add("debug", "true");
        }
        Request request = new Request.Builder().headers(headerBuilder.build()).url(builder.build()).post(requestBody).build();
        Response response = mOkHttpClient.newCall(request).execute();
        // Any non-2xx reply fails the call; there is no 304 handling here.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("request fail, http code " + response.code());
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response body is null");
        }
        String str = body.string();
        if (TextUtils.isEmpty(str)) {
            throw new IOException("response body to string is null");
        }

        JSONObject jsonObject = new JSONObject(str);
        // status is optional, but data is required: getJSONObject throws if data is missing, even
        // when status is present.
        JSONObject status = jsonObject.optJSONObject("status");
        JSONObject data = jsonObject.getJSONObject("data");
        if (status != null) {
            // optInt gives 0 when code is absent, so only an explicit -1 marks the control group.
            // optString gives "" when adAbTestTag is absent.
            if (status.optInt("code") == ALGORITHM_CONTROL_GROUP_CODE) {
                sResponseCode = ALGORITHM_CONTROL_GROUP_CODE;
                sAlgorithmControlTag = data.optString("adAbTestTag");
            }
        }
        return data.toString();
    }

    public static String getControlAlgorithmTag() {
        return sAlgorithmControlTag;
    }

    /**
     * True only if a non-empty tag was stored. A control-group reply without adAbTestTag stores
     * "", so this returns false while isNoAlgorithmConfig returns true.
     */
    public static boolean isControlAlgorithmTag() {
        return !TextUtils.isEmpty(getControlAlgorithmTag());
    }

    /**
     * Becomes true after the first control-group reply and stays true for the process, since
     * nothing here resets it.
     */
    public static boolean isNoAlgorithmConfig() {
        return sResponseCode == ALGORITHM_CONTROL_GROUP_CODE;
    }
}

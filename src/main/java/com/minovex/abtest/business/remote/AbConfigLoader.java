/*
 * Builds an OkHttp client and the config URL once per instance. requestConfig then makes one GET
 * with the stored versionCode, country and app version as query parameters. A 304 gives null.
 * Other non-2xx codes, an empty body or a body without a "data" object throw, and the caller
 * treats that as a failed fetch.
 */
package com.minovex.abtest.business.remote;

import android.text.TextUtils;

import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.abtest.model.AbInitParams;
import com.minovex.abtest.util.AbTestLog;
import com.minovex.adsdk.core.config.remote.HttpsFixUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

/**
 * Fetches the AB config of one production id over a blocking OkHttp call.
 */
public class AbConfigLoader {
    private static final String TAG = "AbConfigLoader";

    private final OkHttpClient mOkHttpClient;
    private final AbInitParams mAbInitParams;
    private final String mUrl;

    public AbConfigLoader(AbInitParams abInitParams) {
        mAbInitParams = abInitParams;
        // HTTP logging goes through AbTestLog and logs full bodies only when the init params ask
        // for logs; otherwise the level is NONE.
        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(message -> AbTestLog.log("getRemoteConfig: " + message));
        loggingInterceptor.setLevel(abInitParams.isShowLog()
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Through the ad SDK's builder, so minovex.api.base reaches these requests too.
        mOkHttpClient = HttpsFixUtil.getFixHttpsBuilder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // isDebug picks the test host, and the production id becomes a path segment.
        String apiUrl = abInitParams.isDebug() ? "https://api-test.abtest.example" : "https://api.abtest.example";
        mUrl = apiUrl + "/abtest/v6/production/" + abInitParams.getProductionId() + "/config";
    }

    /**
     * Network I/O on the calling thread. Returns the reply's "data" object as JSON, or null when
     * the server answers 304 (nothing newer than versionCode).
     */
    public String requestConfig(long versionCode) throws Exception {
        // The country is sent upper-cased; versionCode 0 means no stored copy.
        HttpUrl url = HttpUrl.parse(mUrl).newBuilder()
                .addQueryParameter("versionCode", String.valueOf(versionCode))
                .addQueryParameter("country", AbCenterUtil.getCountry(mAbInitParams.getContext()).toUpperCase())
                .addQueryParameter("appVersion", AbCenterUtil.getVersionName(mAbInitParams.getContext()))
                .build();
        // try-with-resources closes the response on every path, including the throws.
        try (Response response = mOkHttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // 304 is checked before isSuccessful, because OkHttp does not count 3xx as successful
            // and the code would otherwise throw.
            if (response.code() == 304) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw new IOException("request fail, http code " + response.code());
            }
            ResponseBody body = response.body();
            String str = body == null ? null : body.string();
            if (TextUtils.isEmpty(str)) {
                throw new IOException("response body is empty");
            }
            // Only the "data" member is returned, re-serialised; the caller parses it with
            // AbTotalConfig.getFromJson.
            return new JSONObject(str).getJSONObject("data").toString();
        }
    }
}

package com.minovex.adsdk.core.config.remote;

import android.text.TextUtils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttp builder every loader starts from. When the system property
 * {@code minovex.api.base} holds a URL, each request goes to its scheme, host and port instead.
 */
public class HttpsFixUtil {
    private static final String TAG = "ADSDK_HttpsFixUtil";

    public static final String KEY_API_BASE = "minovex.api.base";

    public static OkHttpClient.Builder getFixHttpsBuilder() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String base = System.getProperty(KEY_API_BASE);
            HttpUrl baseUrl = TextUtils.isEmpty(base) ? null : HttpUrl.parse(base);
            if (baseUrl != null) {
                HttpUrl url = request.url().newBuilder()
                        .scheme(baseUrl.scheme())
                        .host(baseUrl.host())
                        .port(baseUrl.port())
                        .build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        });
    }
}

/*
 * Fetches ad prices for a set of ad unit ids with a blocking HTTP GET and converts the reply's
 * "data" array into a map through AdPrice.getFromJson. The constructor sets up the OkHttp client
 * and picks the host the same way AdConfigLoader does: stage in dev mode, otherwise test when
 * debug, otherwise production. requestConfig adds the upper-cased country and the ids as query
 * parameters and sends a caller header. Every non-2xx reply, 304 included, becomes an IOException.
 */
package com.minovex.adsdk.core.config.remote;

import android.app.Application;
import android.text.TextUtils;

import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.AdLifecycleManager;
import com.minovex.adsdk.core.config.model.AdPrice;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.PackageUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class AdPriceLoader {
    private final String TAG = "ADSDK_AdPriceLoader";

    /**
     * One client per loader, reused by every requestConfig call.
     */
    private final OkHttpClient mOkHttpClient;

    private final String mUrl;

    public AdPriceLoader(AdInitParameter initParameter) {

        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(message -> LogUtil.i(TAG, "getRemoteConfig: " + message));
        // BODY logs full request and response bodies through LogUtil; NONE turns logging off.
        if (initParameter.isShowLog()) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        mOkHttpClient = HttpsFixUtil.getFixHttpsBuilder()
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // 最后拼接得是api地址
        String apiUrl = initParameter.isDebug() ? "https://api-test.adconfig.example" :
                "https://api.adconfig.example";

        // Dev mode overrides debug. For production id "p1" the path is
        // /adconfig/v6.2/adprice/production/p1, with the id in the path and not in the query.
        mUrl = (AdDebugManager.get().isDevMode() ? "https://api-stage.adconfig.example" : apiUrl) +
                "/adconfig/v6.2/adprice/production/" + initParameter.getProductionId();
    }

    /**
     * adUnitIds goes into the query as one value, so OkHttp percent-encodes any separators it
     * contains. The call blocks until the reply arrives or a 30 s timeout fires, and throws on any
     * failure.
     */
    public Map<String, AdPrice> requestConfig(String adUnitIds) throws Throwable {
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        Application application = AdLifecycleManager.get().getApplication();
        // Country is upper-cased before sending, e.g. "de" becomes "DE".
        builder.addQueryParameter("country", AbCenterUtil.getCountry(application).toUpperCase());
        builder.addQueryParameter("adUnitIds", adUnitIds);

        String url = builder.build().toString();

        Headers.Builder headerBuilder = new Headers.Builder();
        // 当前调用方式
        headerBuilder.add("x-learnings-caller", PackageUtils.getLearningsCaller(application));

        Request request = new Request.Builder().headers(headerBuilder.build()).url(url).build();
        Response response = mOkHttpClient.newCall(request).execute();
        // Unlike AdConfigLoader, there is no special case for 304 here.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("request fail, http code " + response.code());
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response body is null");
        }
        // string() reads and closes the whole body; an empty result is rejected before JSON
        // parsing.
        String str = body.string();
        if (TextUtils.isEmpty(str)) {
            throw new IOException("response body to string is null");
        }

        JSONObject jsonObject = new JSONObject(str);
        // getJSONArray throws if "data" is missing or is not an array, so the call fails rather
        // than returning an empty map.
        return AdPrice.getFromJson(jsonObject.getJSONArray("data"));
    }
}

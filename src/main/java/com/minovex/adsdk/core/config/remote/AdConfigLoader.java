/*
 * Fetches the remote ad strategy configuration for one production id with a blocking HTTP GET and
 * returns the JSON reply's "data" object as a string. The constructor builds one OkHttp client
 * (body logging only when logging is on, 30 s connect/read/write timeouts, connection retry) and
 * fixes the endpoint: stage host in dev mode, otherwise test host when debug, otherwise production
 * host. requestConfig adds the production id, the caller's config version, the upper-cased
 * country, the first app version and an API key as query parameters. It turns a 304 into
 * ConfigNotUpdateException and every other failure into IOException. getFlowDomainsJson turns the
 * user's flow-domain tags into a JSON array.
 */
package com.minovex.adsdk.core.config.remote;

import android.app.Application;
import android.text.TextUtils;

import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.adsdk.AdInitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.AdLifecycleManager;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.PackageUtils;
import com.minovex.adsdk.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfigLoader {
    private final String TAG = "ADSDK_AdConfigLoader";

    /**
     * Built once in the constructor and reused by every requestConfig call on this loader.
     */
    private final OkHttpClient mOkHttpClient;

    private final String mUrl;
    private final String mProduction;

    /**
     * The URL and production id are fixed here, so turning dev mode or debug on later does not
     * change an existing loader.
     */
    public AdConfigLoader(AdInitParameter initParameter) {

        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(message -> LogUtil.i(TAG, "getRemoteConfig: " + message));
        // At BODY level the interceptor logs request and response headers and full bodies,
        // including the query string; NONE logs nothing.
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

        mProduction = initParameter.getProductionId();
        // Dev mode wins over debug: with dev mode on the stage host is used whatever isDebug
        // returns. For production id "p1" the path ends in /adconfig/v6/production/p1/strategies.
        mUrl = (AdDebugManager.get().isDevMode() ? "https://api-stage.adconfig.example" : apiUrl) +
                "/adconfig/v6/production/" + initParameter.getProductionId() + "/strategies";
    }

    /**
     * configVersion is the version the caller already holds, so a 304 reply means nothing newer
     * exists. It returns the "data" object re-serialized, or throws; it never returns null. It
     * blocks, so it must not run on the main thread.
     */
    public String requestConfig(long  configVersion, AbUserTagData abUserTagData) throws Throwable {
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        Application application = AdLifecycleManager.get().getApplication();
        // 注入预置数据

        builder.addQueryParameter("productionId", mProduction);
        builder.addQueryParameter("versionCode", String.valueOf(configVersion));
        // Country is sent upper-cased, e.g. "us" becomes "US".
        builder.addQueryParameter("country", AbCenterUtil.getCountry(application).toUpperCase());
        builder.addQueryParameter("firstAppVersion", abUserTagData.getFirstAppVersion());
        builder.addQueryParameter("apiKey", "YOUR_API_KEY");


        String url = builder.build().toString();

        Headers.Builder headerBuilder = new Headers.Builder();
        // 当前调用方式
        headerBuilder.add("x-learnings-caller", PackageUtils.getLearningsCaller(application));

        Request request = new Request.Builder().headers(headerBuilder.build()).url(url).build();
        Response response = mOkHttpClient.newCall(request).execute();
        // OkHttp counts only 2xx as successful, so a 304 lands here. The code is read before close
        // so the 304 case can be told apart from other failures.
        if (!response.isSuccessful()){
            int code = response.code();
            response.close();
            if(code == 304){
                throw new RemoteConfigError.ConfigNotUpdateException("config not update");
            }else {
                throw new IOException("request fail, http code " + code);
            }
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response body is null");
        }
        // string() reads the whole body into memory and closes it.
        String str = body.string();
        // An empty body is rejected before parsing, so the caller gets a plain IOException instead
        // of a JSON parse error.
        if (TextUtils.isEmpty(str)) {
            throw new IOException("response body to string is null");
        }

        JSONObject jsonObject = new JSONObject(str);
        // getJSONObject throws if "data" is missing or is not an object, so such a reply fails the
        // call.
        JSONObject data = jsonObject.getJSONObject("data");
        return data.toString();
    }

    /**
     * Each map entry becomes one object {"domain_tag": key, "domain_tag_value": value}. For
     * example, mo_flow_domain=algorithm is sent as domain_tag_value "normal", while other pairs
     * pass through unchanged.
     */
    private String getFlowDomainsJson(AbUserTagData abUserTagData) {
        JSONArray jsonArray = new JSONArray();
        Map<String, String> map = abUserTagData.getOriginMoFlowDomainData();
        // Any error, such as a null map, is swallowed, and the array built so far is returned. The
        // result can therefore be "[]" or a partial list.
        try {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                String value = map.get(key);
                if(Utils.equals(key, "mo_flow_domain" ) && Utils.equals(value, "algorithm")) {
                    //自研父层值是algorithm，替换成normal
                    value = "normal";
                }
                JSONObject obj = new JSONObject();
                obj.put("domain_tag", key);
                obj.put("domain_tag_value", value);
                jsonArray.put(obj);
            }
        } catch (Throwable ignore) {
        }
        return jsonArray.toString();
    }
}

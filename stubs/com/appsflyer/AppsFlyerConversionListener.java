// Stand-in for the AppsFlyer attribution SDK's conversion listener: the attribution service
// can't be reached here. Only the members AnalyzeManager uses.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);
}

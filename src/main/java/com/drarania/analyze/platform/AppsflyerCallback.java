package com.drarania.analyze.platform;

import java.util.Map;

/**
 * Receives the attribution (conversion) result. The bodies are empty; callers override them.
 */
public class AppsflyerCallback {

    public void onConversionDataSuccess(Map<String, String> map) {
    }

    public void onConversionDataFail(String error) {
    }
}

package com.minovex.adsdk.ad;

import android.view.ViewGroup;

import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.core.AdUnit;

/**
 * Loading and showing of one placement. The show and readiness calls return the unit concerned,
 * or null.
 */
public interface LoadApi {
    void load();

    AdUnit isReady();

    AdUnit isValid();

    AdUnit show();

    AdUnit show(ViewGroup container);

    void pause();

    void resume();

    void destroy();

    void setAdListener(IADListener adListener);
}

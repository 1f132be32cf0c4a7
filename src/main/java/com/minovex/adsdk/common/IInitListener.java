package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.AdError;

/**
 * Result of the SDK init, on the main thread.
 */
public interface IInitListener {
    void onSuccess();

    void onError(AdError error);
}

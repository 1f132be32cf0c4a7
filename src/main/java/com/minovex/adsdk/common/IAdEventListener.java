package com.minovex.adsdk.common;

import android.content.Context;
import android.os.Bundle;

/**
 * The game's receiver of the ad SDK's analytics events, registered through AdInitParameter.
 */
public interface IAdEventListener {
    void sendEvent(Context context, String eventName, Bundle bundle);
}

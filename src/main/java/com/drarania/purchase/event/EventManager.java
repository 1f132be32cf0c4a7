/*
 * Turns a finished PurchaseEventBuilder into a Bundle and sends it under the fixed name
 * "iap_purchase" through GameAnalytics, logging the parameters first.
 */
package com.drarania.purchase.event;

import android.os.Bundle;

import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.unity.analytics.GameAnalytics;

/**
 * Sends the purchase events (one per buy) through the game's analytics.
 */
public class EventManager {
    private static final String TAG = "Purchase_EventManager";
    static final String EVENT_NAME = "iap_purchase";

    private static class Holder {
        private static final EventManager INSTANCE = new EventManager();
    }

    public static EventManager get() {
        return Holder.INSTANCE;
    }

    public void sendEvent(PurchaseEventBuilder eventBuilder) {
        // build returns a copy, so setters called on the builder after this do not change the
        // event already sent.
        Bundle params = eventBuilder.build();
        PurchaseLogUtil.log(TAG, "sendEvent " + EVENT_NAME + ": " + params);
        GameAnalytics.send(EVENT_NAME, params);
    }
}

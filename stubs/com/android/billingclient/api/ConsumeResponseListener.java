// Stand-in for Google Play Billing's ConsumeResponseListener: the Play store can't run here (see BillingClient).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

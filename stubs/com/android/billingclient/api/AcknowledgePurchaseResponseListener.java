// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener: the Play store can't run here (see BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

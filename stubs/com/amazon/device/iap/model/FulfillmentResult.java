// Stand-in for Amazon IAP's FulfillmentResult: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}

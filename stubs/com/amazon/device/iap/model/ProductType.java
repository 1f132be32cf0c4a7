// Stand-in for Amazon IAP's ProductType: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}

// Stand-in for Amazon IAP's UserData: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

public final class UserData {
    private final String mMarketplace;

    public UserData(String marketplace) {
        mMarketplace = marketplace;
    }

    /** Country code of the user's Amazon marketplace, e.g. "US", "DE". */
    public String getMarketplace() {
        return mMarketplace;
    }
}

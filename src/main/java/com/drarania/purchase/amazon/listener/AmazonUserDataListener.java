package com.drarania.purchase.amazon.listener;

import com.amazon.device.iap.model.UserData;
import com.drarania.purchase.PurchaseError;

/**
 * Result of an Amazon user data request.
 */
public interface AmazonUserDataListener {
    void onSuccess(UserData userData);

    void onFail(PurchaseError error);
}

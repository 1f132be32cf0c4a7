/*
 * Builds the purchase event of a Google Play buy, tagging it with the store "google" and adding
 * the purchase token.
 */
package com.drarania.purchase.google;

import com.drarania.purchase.event.PurchaseEventBuilder;

/**
 * Purchase event of a Google Play buy.
 */
public class GoogleEventBuilder extends PurchaseEventBuilder {

    public GoogleEventBuilder() {
        super("google");
    }

    public GoogleEventBuilder setToken(String token) {
        mParams.putString("token", token);
        return this;
    }
}

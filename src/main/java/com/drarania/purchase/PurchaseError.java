package com.drarania.purchase;

/**
 * A failed purchase call: the store's or the SDK's code and its message.
 */
public class PurchaseError {
    private final int mCode;
    private final String mMsg;

    public PurchaseError(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    @Override
    public String toString() {
        return "PurchaseError{code=" + mCode + ", msg='" + mMsg + "'}";
    }
}

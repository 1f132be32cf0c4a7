package com.minovex.adsdk.common.util;

/**
 * An ad SDK error. Retryable errors make the loaders try again; the others end the reload chain.
 */
public class AdError {
    private static final String TAG = "ADSDK_AdError";

    public static final AdError AdsdkInitFail = new AdError(1001, "ad sdk init fail", false);
    public static final AdError AdLoadFail = new AdError(2001, "ad load fail", true);
    public static final AdError AppInBackground = new AdError(2002, "app in background", true);
    public static final AdError AdLoadBiddingRequestFail = new AdError(2003, "ad bidding request fail", true);
    public static final AdError AdShowFail = new AdError(3001, "ad show fail", false);

    private final int mCode;
    private final String mMessage;
    private final boolean mSupportRetry;

    public AdError(int code, String message, boolean supportRetry) {
        mCode = code;
        mMessage = message;
        mSupportRetry = supportRetry;
    }

    /**
     * A new error of the same code with the detail appended to the message.
     */
    public AdError createExtraMsgError(String extraMsg) {
        return new AdError(mCode, mMessage + ": " + extraMsg, mSupportRetry);
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean supportRetry() {
        return mSupportRetry;
    }

    @Override
    public String toString() {
        return "AdError{" + mCode + ", " + mMessage + "}";
    }
}

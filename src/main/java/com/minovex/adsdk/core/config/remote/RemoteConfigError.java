/*
 * Sorts a failed config or price request into one of four codes by the throwable's type and keeps
 * the throwable's string form as the message. isConfigNotUpdate lets callers tell the "already
 * current" answer from a real failure.
 */
package com.minovex.adsdk.core.config.remote;

import org.json.JSONException;

import java.io.IOException;

/**
 * Error of a config or price request, in the codes the stats report.
 */
public class RemoteConfigError {
    private static final String TAG = "ADSDK_RemoteConfigError";

    public static final int ERROR_CODE_NOT_UPDATE = 0;
    public static final int ERROR_CODE_NETWORK = 1;
    public static final int ERROR_CODE_PARSE = 2;
    public static final int ERROR_CODE_OTHER = 3;

    private final int mErrorCode;
    private final String mErrorMessage;

    private RemoteConfigError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public static RemoteConfigError generate(Throwable throwable) {
        int code;
        if (throwable instanceof ConfigNotUpdateException) {
            code = ERROR_CODE_NOT_UPDATE;
        } else if (throwable instanceof IOException) {
            code = ERROR_CODE_NETWORK;
        } else if (throwable instanceof JSONException || throwable instanceof IllegalArgumentException) {
            code = ERROR_CODE_PARSE;
        } else {
            code = ERROR_CODE_OTHER;
        }
        // String.valueOf makes the message "null" for a null throwable rather than throwing.
        return new RemoteConfigError(code, String.valueOf(throwable));
    }

    public boolean isConfigNotUpdate() {
        return mErrorCode == ERROR_CODE_NOT_UPDATE;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * The config server answered 304: the client already has the newest config.
     */
    public static class ConfigNotUpdateException extends Exception {
        public ConfigNotUpdateException(String message) {
            super(message);
        }
    }
}

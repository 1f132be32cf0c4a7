/*
 * Carries the SDK's init settings as a fixed snapshot. Callers fill a Builder through chained
 * setters, and build() copies each builder field into the final fields of a new AdInitParameter.
 * Only the context is needed up front, and the builder keeps its application context rather than
 * the context passed in. The algorithm timeout starts at 3000 ms. Every other setting keeps its
 * Java default (false or null) unless it is set.
 */
package com.minovex.adsdk;

import android.content.Context;

import com.minovex.adsdk.common.IAdEventListener;

/**
 * Settings of the ad SDK, given to MinovexAd.init. Build it with Builder.
 */
public class AdInitParameter {
    private static final String TAG = "ADSDK_AdInitParameter";

    private final Context mContext;
    private final boolean mShowLog;
    private final boolean mDebug;
    private final String mProductionId;
    private final String mDefaultConfigFileName;
    private final long mAlgorithmTimeOut;
    private final IAdEventListener mAdEventListener;

    /**
     * Fields are copied once, so later setter calls on the builder don't reach an instance already
     * built, and one builder can produce several parameters.
     */
    private AdInitParameter(Builder builder) {
        mContext = builder.mContext;
        mShowLog = builder.mShowLog;
        mDebug = builder.mDebug;
        mProductionId = builder.mProductionId;
        mDefaultConfigFileName = builder.mDefaultConfigFileName;
        mAlgorithmTimeOut = builder.mAlgorithmTimeOut;
        mAdEventListener = builder.mAdEventListener;
    }

    /**
     * The application context.
     */
    public Context getContext() {
        return mContext;
    }

    public boolean isShowLog() {
        return mShowLog;
    }

    /**
     * Debug builds use the test servers.
     */
    public boolean isDebug() {
        return mDebug;
    }

    public String getProductionId() {
        return mProductionId;
    }

    /**
     * Name of the bundled ad config in assets.
     */
    public String getDefaultConfigFileName() {
        return mDefaultConfigFileName;
    }

    /**
     * Time limit of the algorithm config request at init, in milliseconds.
     */
    public long getAlgorithmTimeOut() {
        return mAlgorithmTimeOut;
    }

    /**
     * The game's receiver of the SDK's analytics events, may be null.
     */
    public IAdEventListener getAdEventListener() {
        return mAdEventListener;
    }

    public static class Builder {
        private final Context mContext;
        private boolean mShowLog;
        private boolean mDebug;
        private String mProductionId;
        private String mDefaultConfigFileName;
        /**
         * This default applies when setAlgorithmTimeOut is never called; a zero or negative value
         * passed to the setter is stored as given.
         */
        private long mAlgorithmTimeOut = 3000;
        private IAdEventListener mAdEventListener;

        public Builder(Context context) {
            // getApplicationContext is called right away, so a null context throws here in the
            // constructor rather than at build time.
            mContext = context.getApplicationContext();
        }

        public Builder setShowLog(boolean showLog) {
            mShowLog = showLog;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder setProductionId(String productionId) {
            mProductionId = productionId;
            return this;
        }

        public Builder setDefaultConfigFileName(String defaultConfigFileName) {
            mDefaultConfigFileName = defaultConfigFileName;
            return this;
        }

        public Builder setAlgorithmTimeOut(long algorithmTimeOutMillis) {
            mAlgorithmTimeOut = algorithmTimeOutMillis;
            return this;
        }

        public Builder setAdEventListener(IAdEventListener adEventListener) {
            mAdEventListener = adEventListener;
            return this;
        }

        /**
         * No field is checked, so a missing production id or config file name is passed on as
         * null.
         */
        public AdInitParameter build() {
            return new AdInitParameter(this);
        }
    }
}

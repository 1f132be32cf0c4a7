/*
 * Immutable settings for AnalyzeManager.init, made with the nested Builder. The Builder takes only
 * the Application in its constructor, each setter stores one value and returns the Builder for
 * chaining, and build copies every field into a new AnalyzeParams. AnalyzeManager.init reads the
 * application, the callback and the dev key, and logs the version name, production id, dev mode
 * and log level.
 */
package com.drarania.analyze;

import android.app.Application;

import com.drarania.analytics.common.LogLevel;
import com.drarania.analyze.platform.AppsflyerCallback;

/**
 * Settings for AnalyzeManager.init. Any value may be null.
 */
public class AnalyzeParams {
    private final Application mApplication;
    private final boolean mDevMode;
    private final AppsflyerCallback mAppsflyerCallback;
    private final String mVersionName;
    private final String mProductionId;
    private final String mSecret;
    private final String mKeyId;
    private final String mAfDevKey;
    private final LogLevel mLogLevel;

    /**
     * The fields are copied once from the Builder, so later Builder changes do not affect an
     * instance already built.
     */
    private AnalyzeParams(Builder builder) {
        mApplication = builder.mApplication;
        mDevMode = builder.mDevMode;
        mAppsflyerCallback = builder.mAppsflyerCallback;
        mVersionName = builder.mVersionName;
        mProductionId = builder.mProductionId;
        mSecret = builder.mSecret;
        mKeyId = builder.mKeyId;
        mAfDevKey = builder.mAfDevKey;
        mLogLevel = builder.mLogLevel;
    }

    public Application getApplication() {
        return mApplication;
    }

    public boolean isDevMode() {
        return mDevMode;
    }

    public AppsflyerCallback getAppsflyerCallback() {
        return mAppsflyerCallback;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getProductionId() {
        return mProductionId;
    }

    public String getAfDevKey() {
        return mAfDevKey;
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    public static class Builder {
        private final Application mApplication;
        /**
         * Until it is set, mDevMode is false and every object field is null; build passes them
         * through without checks.
         */
        private boolean mDevMode;
        private AppsflyerCallback mAppsflyerCallback;
        private String mVersionName;
        private String mProductionId;
        private String mSecret;
        private String mKeyId;
        private String mAfDevKey;
        private LogLevel mLogLevel;

        /**
         * The application is fixed here, since the Builder has no setter for it.
         */
        public Builder(Application application) {
            mApplication = application;
        }

        public Builder setDevMode(boolean devMode) {
            mDevMode = devMode;
            return this;
        }

        public Builder setAppsflyerCallback(AppsflyerCallback appsflyerCallback) {
            mAppsflyerCallback = appsflyerCallback;
            return this;
        }

        public Builder setVersionName(String versionName) {
            mVersionName = versionName;
            return this;
        }

        public Builder setProductionId(String productionId) {
            mProductionId = productionId;
            return this;
        }

        public Builder setSecret(String secret) {
            mSecret = secret;
            return this;
        }

        public Builder setKeyId(String keyId) {
            mKeyId = keyId;
            return this;
        }

        public Builder setAfDevKey(String afDevKey) {
            mAfDevKey = afDevKey;
            return this;
        }

        public Builder setLogLevel(LogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        /**
         * build may be called more than once; each call gives a separate instance with the
         * Builder's current values.
         */
        public AnalyzeParams build() {
            return new AnalyzeParams(this);
        }
    }
}

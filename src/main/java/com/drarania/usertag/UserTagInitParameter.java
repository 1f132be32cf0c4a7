/*
 * Immutable set of options for UserTagDispatcher.init, made through Builder. The fields are
 * package-private and read once by the dispatcher, which uses the context, the install time and
 * the log switch, and logs the ids and debug flag.
 */
package com.drarania.usertag;

import android.content.Context;

public class UserTagInitParameter {

    /**
     * Always an application context, because Builder converts whatever it is given.
     */
    final Context mContext;
    final String mProductionId;
    final String mLearningsId;
    final String mUuid;
    final long mInstallTime;
    /**
     * In the shown code this only appears in the init log line.
     */
    final boolean mDebug;
    final boolean mShowLog;

    private UserTagInitParameter(Builder builder) {
        mContext = builder.mContext;
        mProductionId = builder.mProductionId;
        mLearningsId = builder.mLearningsId;
        mUuid = builder.mUuid;
        mInstallTime = builder.mInstallTime;
        mDebug = builder.mDebug;
        mShowLog = builder.mShowLog;
    }

    public static class Builder {
        private final Context mContext;
        private String mProductionId;
        private String mLearningsId;
        private String mUuid;
        private long mInstallTime;
        private boolean mDebug;
        private boolean mShowLog;

        /**
         * Stores the application context, so a passed Activity isn't held; init later casts it to
         * Application.
         */
        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setProductionId(String productionId) {
            mProductionId = productionId;
            return this;
        }

        public Builder setLearningsId(String learningsId) {
            mLearningsId = learningsId;
            return this;
        }

        public Builder setUuid(String uuid) {
            mUuid = uuid;
            return this;
        }

        /** First install time in ms; 0 = unknown, the package's own is used. */
        public Builder setInstallTime(long installTime) {
            mInstallTime = installTime;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder setShowLog(boolean showLog) {
            mShowLog = showLog;
            return this;
        }

        public UserTagInitParameter build() {
            return new UserTagInitParameter(this);
        }
    }
}

/*
 * Fluent holder of init options: each setter returns this so calls chain. AbTestManager reads them
 * in init and keeps the object for later triggers.
 */
package com.minovex.abtest.model;

import android.content.Context;

import com.minovex.abtest.AbTestManager;

import java.util.List;

public class AbInitParams {
    /**
     * Used for prefs, assets, filesDir and the country lookup.
     */
    private Context mContext;
    /**
     * Picks the test server host in AbConfigLoader.
     */
    private boolean mDebug;
    private boolean mShowLog;
    /**
     * When false, the account id is still saved but is never set on the helper or used to
     * recompute.
     */
    private boolean mUpdateByAccountId;
    private String mProductionId;
    /**
     * Asset path opened by getAssetConfig; a missing asset makes the local calculation throw.
     */
    private String mDefaultConfigFileName;
    private boolean mDyeing;
    /**
     * Keys removed from every stored result; null keeps all keys.
     */
    private List<String> mFilterGroupKeyList;
    /**
     * Required: init and the remote fetch call it directly.
     */
    private AbTestManager.AbResultCallback mAbResultCallback;

    public AbInitParams setContext(Context context) {
        mContext = context;
        return this;
    }

    public AbInitParams setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    public AbInitParams setShowLog(boolean showLog) {
        mShowLog = showLog;
        return this;
    }

    public AbInitParams setUpdateByAccountId(boolean updateByAccountId) {
        mUpdateByAccountId = updateByAccountId;
        return this;
    }

    public AbInitParams setProductionId(String productionId) {
        mProductionId = productionId;
        return this;
    }

    public AbInitParams setDefaultConfigFileName(String defaultConfigFileName) {
        mDefaultConfigFileName = defaultConfigFileName;
        return this;
    }

    public AbInitParams setDyeing(boolean dyeing) {
        mDyeing = dyeing;
        return this;
    }

    public AbInitParams setFilterGroupKeyList(List<String> filterGroupKeyList) {
        mFilterGroupKeyList = filterGroupKeyList;
        return this;
    }

    public AbInitParams setAbResultCallback(AbTestManager.AbResultCallback abResultCallback) {
        mAbResultCallback = abResultCallback;
        return this;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public boolean isShowLog() {
        return mShowLog;
    }

    public boolean isUpdateByAccountId() {
        return mUpdateByAccountId;
    }

    public String getProductionId() {
        return mProductionId;
    }

    public String getDefaultConfigFileName() {
        return mDefaultConfigFileName;
    }

    public boolean isDyeing() {
        return mDyeing;
    }

    public List<String> getFilterGroupKeyList() {
        return mFilterGroupKeyList;
    }

    public AbTestManager.AbResultCallback getAbResultCallback() {
        return mAbResultCallback;
    }
}

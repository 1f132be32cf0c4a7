package com.minovex.adsdk.ad.control;

import android.view.ViewGroup;

import com.minovex.adsdk.ad.LoadApi;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.core.AdUnit;

/**
 * One placement as the host sees it. The load strategy is built on first use and may be null
 * (a native placement without native or banner units); every call then does nothing.
 */
public abstract class BaseAd {
    private static final String TAG = "ADSDK_BaseAd";

    private final String mPlacementId;
    private LoadApi mLoadApi;
    private boolean mLoadApiCreated;
    private IADListener mAdListener;

    public BaseAd(String placementId) {
        mPlacementId = placementId;
    }

    public abstract LoadApi createLoadApi(String placementId);

    public LoadApi getLoadApi() {
        if (!mLoadApiCreated) {
            mLoadApiCreated = true;
            mLoadApi = createLoadApi(mPlacementId);
            if (mLoadApi != null) {
                mLoadApi.setAdListener(mAdListener);
            }
        }
        return mLoadApi;
    }

    public void load() {
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            loadApi.load();
        }
    }

    public AdUnit isReady() {
        LoadApi loadApi = getLoadApi();
        return loadApi != null ? loadApi.isReady() : null;
    }

    public AdUnit isValid() {
        LoadApi loadApi = getLoadApi();
        return loadApi != null ? loadApi.isValid() : null;
    }

    public void setAdListener(IADListener adListener) {
        mAdListener = adListener;
        LoadApi loadApi = getLoadApi();
        if (loadApi != null) {
            loadApi.setAdListener(adListener);
        }
    }

    /**
     * Full-screen formats override this; others show nothing.
     */
    public AdUnit show() {
        return null;
    }

    /**
     * Banner and native formats override this; others show nothing.
     */
    public AdUnit show(ViewGroup parentView) {
        return null;
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}

/*
 * Shows a native ad into a container supplied by the caller and ties the strategy's lifetime to
 * that container's activity. show keeps the container through a weak reference, picks a ready
 * unit, hands rendering to a subclass's innerShow and schedules a reload two seconds later. When
 * the container's activity is destroyed, destroy empties the container and drops the reference.
 * Load errors marked retryable also trigger a reload.
 */
package com.minovex.adsdk.ad.strategy.nativead;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.minovex.adsdk.ad.loader.ReloadOpportunity;
import com.minovex.adsdk.ad.strategy.BaseLoadStrategy;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.ThreadUtils;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.repository.AdapterRepository;

import java.lang.ref.WeakReference;

public abstract class NativeLoadApi extends BaseLoadStrategy {
    private static final String TAG = "ADSDK_NativeLoadApi";
    /**
     * Held weakly so the strategy does not keep the view, and through it the activity, alive; it
     * reads back as null once the view has been collected.
     */
    private WeakReference<ViewGroup> mWeakRefParent;

    public NativeLoadApi(String placeId) {
        super(placeId);
    }

    protected ViewGroup getParent() {
        if (mWeakRefParent != null && mWeakRefParent.get() != null) {
            return mWeakRefParent.get();
        } else {
            return null;
        }
    }

    @Override
    public AdUnit show(ViewGroup parent) {

        if (getParent() != parent) {
            mWeakRefParent = new WeakReference<>(parent);
        }

        AdUnit unit = getValidShowAdUnit();

        if (unit == null) {
            return null;
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(unit.getPlatform());
        AdUnit shownUnit = null;
        try {
            // Any throwable from the subclass is reported as a show failure carrying its message,
            // and null is returned.
            shownUnit = innerShow(getParent(), adapter, unit);
        } catch (Throwable e) {
            e.printStackTrace();
            onShowError(unit.getAdUnitId(), AdError.AdShowFail.createExtraMsgError(e.getMessage()));
        }
        // Posted whether or not innerShow succeeded, but only when a showable unit existed.
        ThreadUtils.runOnUiThreadDelay(()->{
            reLoad(unit.getAdUnitId(), ReloadOpportunity.NATIVE_SHOW);
        }, 2_000L);
        return shownUnit;
    }

    protected abstract AdUnit innerShow(ViewGroup parent, Adapter adapter, AdUnit unit);

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        if (isNativeActivity(activity)) {
            destroy();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (getParent() != null) {
            // Removes every child of the container, not only the ad's own view.
            getParent().removeAllViews();
            mWeakRefParent = null;
        }
    }

    /**
     * 该界面及对应的 activity 是否被 native view 展示相关联
     */
    private boolean isNativeActivity(Activity activity) {
        return activity == getActivityFromView();
    }

    private Activity getActivityFromView() {
        try {
            ViewGroup viewGroup = getParent();
            if (viewGroup == null) {
                return null;
            }
            Activity activity = null;
            if (viewGroup.getContext() instanceof Activity) {
                activity = (Activity) viewGroup.getContext();
            } else {
                // Only one ContextWrapper layer is unwrapped; a context that is not a
                // ContextWrapper fails the cast, and the catch returns null.
                if (((ContextWrapper) viewGroup.getContext()).getBaseContext() instanceof Activity) {
                    activity = (Activity) ((ContextWrapper) viewGroup.getContext()).getBaseContext();
                }
            }
            return activity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onLoadError(String adUnitId, String requestId, AdError error) {
        super.onLoadError(adUnitId, requestId, error);
        // Only errors marked retryable trigger a reload; a null error does not.
        if (error != null && error.supportRetry()) {
            reLoad(adUnitId, ReloadOpportunity.LOAD_ERROR);
        }
    }
}

package com.minovex.adsdk.repository;

import android.content.Context;

import com.minovex.adsdk.adapter.StubAdapter;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The network adapters, one per platform the config names. Adapters are kept for the life of
 * the process, so units loaded under an older config keep theirs.
 */
public class AdapterRepository {
    private static final String TAG = "ADSDK_AdapterRepository";

    private final Set<Platform> mSupportPlatforms = new LinkedHashSet<>();
    private final Map<Platform, Adapter> mAdapterMap = new HashMap<>();
    private final Set<Adapter> mInitAdapters = new HashSet<>();

    private static class Holder {
        private static final AdapterRepository singleton = new AdapterRepository();
    }

    private AdapterRepository() {
    }

    public static AdapterRepository get() {
        return Holder.singleton;
    }

    public void addSupportPlatform(Platform platform) {
        if (platform.valid()) {
            mSupportPlatforms.add(platform);
        }
    }

    /**
     * Creates the adapter of each supported platform that has none yet.
     */
    public void initAdapters() {
        for (Platform platform : mSupportPlatforms) {
            if (!mAdapterMap.containsKey(platform)) {
                mAdapterMap.put(platform, new StubAdapter(platform));
                LogUtil.i(TAG, "adapter created: " + platform.getName());
            }
        }
    }

    /**
     * Null for a platform without an adapter.
     */
    public Adapter getLoadAdapter(Platform platform) {
        return mAdapterMap.get(platform);
    }

    /**
     * Initialises the adapter on its first use.
     */
    public void doInitAdapter(Adapter adapter) {
        if (adapter != null && mInitAdapters.add(adapter)) {
            Context context = AppStatus.getInstance().getApplication();
            adapter.init(context);
        }
    }

    /**
     * Initialises every adapter ahead of the first loads.
     */
    public void preInitPlatforms() {
        for (Adapter adapter : mAdapterMap.values()) {
            doInitAdapter(adapter);
        }
    }
}

/*
 * Holds a user's tags from three sources: the tags the SDK works out itself, local tags and remote
 * tags, each fixed when the snapshot is built. The constructors are package-private, so only this
 * package builds snapshots. InnerTagData's fields are package-private as well; code in the same
 * package fills them in after its empty constructor runs. TagData wraps its two maps in read-only
 * views.
 */
package com.drarania.usertag;

import com.drarania.usertag.data.AdValueData;
import com.drarania.usertag.data.DeviceCategoryData;
import com.drarania.usertag.data.DeviceResolutionData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An immutable snapshot of the user's tags; UserTagDispatcher makes a new one for each update.
 */
public class UserTagData {

    private final InnerTagData mInnerTagData;
    private final TagData mLocalTagData;
    private final TagData mRemoteTagData;

    /**
     * Stores the three references as given, without copying or checking them for null.
     */
    UserTagData(InnerTagData innerTagData, TagData localTagData, TagData remoteTagData) {
        mInnerTagData = innerTagData;
        mLocalTagData = localTagData;
        mRemoteTagData = remoteTagData;
    }

    public InnerTagData getInnerTagData() {
        return mInnerTagData;
    }

    public TagData getLocalTagData() {
        return mLocalTagData;
    }

    public TagData getRemoteTagData() {
        return mRemoteTagData;
    }

    /** Single-value and list tags of one source. */
    public static class TagData {
        private final Map<String, String> mAllTagData;
        private final Map<String, List<String>> mAllListTagData;

        TagData(Map<String, String> allTagData, Map<String, List<String>> allListTagData) {
            // These are read-only views, not copies. Callers cannot change them, but later changes
            // to the maps passed in show through. A null map throws NullPointerException here.
            mAllTagData = Collections.unmodifiableMap(allTagData);
            mAllListTagData = Collections.unmodifiableMap(allListTagData);
        }

        /**
         * Returns the same read-only view on every call.
         */
        public Map<String, String> getAllTagData() {
            return mAllTagData;
        }

        /**
         * Each key maps to a list of values rather than a single one.
         */
        public Map<String, List<String>> getAllListTagData() {
            return mAllListTagData;
        }
    }

    /** Tags the SDK works out itself: device, install, attribution and ad value. */
    public static class InnerTagData {
        /**
         * Null until the package assigns it, as with every object field here that has no
         * initializer.
         */
        AdValueData mAdValueData;
        DeviceResolutionData mDeviceResolutionData;
        DeviceCategoryData mDeviceCategoryData;
        /**
         * Unlike the next two maps, this one starts as null, so getMoFlowDomainData returns null
         * until it is assigned.
         */
        Map<String, String> mMoFlowDomainData;
        /**
         * Starts as an immutable empty map, so its getter returns an empty map rather than null
         * until the field is replaced; mUaAdTagData starts the same way.
         */
        Map<String, String> mPmFlowDomainData = Collections.emptyMap();
        Map<String, String> mUaAdTagData = Collections.emptyMap();
        String mCountry;
        String mDeviceLanguage;
        /**
         * Starts at 0.0 until it is assigned.
         */
        double mDeviceRam;
        String mFirstAppVersion;
        /**
         * Starts at 0 until it is assigned.
         */
        long mFirstInstallTime;
        /**
         * Starts at 0 until it is assigned.
         */
        int mLivingDays;
        /**
         * Starts as an empty string rather than null, as does mOptimizeModel.
         */
        String mOptimizeGoal = "";
        String mOptimizeModel = "";
        String mOsVersion;
        String mAppVersion;
        String mMediaSource;
        String mCampaignId;
        String mCampaignName;
        String mAgency;
        // No advertising-id client is part of this app.
        boolean mHasAdIdentify;
        /**
         * Starts at 0.0 until it is assigned.
         */
        double mDynamicAdValue;
        String mFirstLearningsChannel;
        String mLastLearningsChannel;
        /**
         * Starts as false until it is assigned.
         */
        boolean mLowPerfDevice;
        String mDeviceBrandName;
        String mDeviceInternalCode;

        /**
         * The body is empty, so each field keeps its initial value until the package assigns it:
         * null, 0, false, or the empty map or empty string given above.
         */
        InnerTagData() {
        }

        public AdValueData getAdValueData() {
            return mAdValueData;
        }

        public DeviceResolutionData getDeviceResolutionData() {
            return mDeviceResolutionData;
        }

        public DeviceCategoryData getDeviceCategoryData() {
            return mDeviceCategoryData;
        }

        public Map<String, String> getMoFlowDomainData() {
            // May return null; the maps from the other two getters start empty instead.
            return mMoFlowDomainData;
        }

        public Map<String, String> getPmFlowDomainData() {
            return mPmFlowDomainData;
        }

        public Map<String, String> getUaAdTagData() {
            return mUaAdTagData;
        }

        public String getCountry() {
            return mCountry;
        }

        public String getDeviceLanguage() {
            return mDeviceLanguage;
        }

        /** Total memory in GB. */
        public double getDeviceRam() {
            return mDeviceRam;
        }

        public String getFirstAppVersion() {
            return mFirstAppVersion;
        }

        public long getFirstInstallTime() {
            return mFirstInstallTime;
        }

        public int getLivingDays() {
            return mLivingDays;
        }

        public String getOptimizeGoal() {
            // Returns an empty string, not null, while the field is unset.
            return mOptimizeGoal;
        }

        public String getOptimizeModel() {
            return mOptimizeModel;
        }

        public String getOsVersion() {
            return mOsVersion;
        }

        public String getAppVersion() {
            return mAppVersion;
        }

        public String getMediaSource() {
            return mMediaSource;
        }

        public String getCampaignId() {
            return mCampaignId;
        }

        public String getCampaignName() {
            return mCampaignName;
        }

        public String getAgency() {
            return mAgency;
        }

        public boolean getHasAdIdentify() {
            return mHasAdIdentify;
        }

        public double getDynamicAdValue() {
            return mDynamicAdValue;
        }

        public String getFirstLearningsChannel() {
            return mFirstLearningsChannel;
        }

        public String getLastLearningsChannel() {
            return mLastLearningsChannel;
        }

        public boolean getLowPerfDevice() {
            return mLowPerfDevice;
        }

        public String getDeviceBrandName() {
            return mDeviceBrandName;
        }

        public String getDeviceInternalCode() {
            return mDeviceInternalCode;
        }
    }
}

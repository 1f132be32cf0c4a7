package com.drarania.abcenter.bridge;

import android.content.Context;

import com.drarania.usertag.UserTagData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * An immutable snapshot of the user tags the AB calculation and the ad SDK's requests use.
 */
public class AbUserTagData {

    private final UserTagData.InnerTagData mInnerTagData;
    private final String mUserId;

    AbUserTagData(UserTagData userTagData, String userId) {
        mInnerTagData = userTagData.getInnerTagData();
        mUserId = userId;
    }

    public String getMediaSource() {
        return mInnerTagData.getMediaSource();
    }

    public String getFirstAppVersion() {
        return mInnerTagData.getFirstAppVersion();
    }

    /** "phone" or "tablet", never null. */
    public String getDeviceCategory() {
        return mInnerTagData.getDeviceCategoryData().getValue();
    }

    /** Total memory in GB. */
    public double getDeviceRam() {
        return mInnerTagData.getDeviceRam();
    }

    public long getFirstInstallTime() {
        return mInnerTagData.getFirstInstallTime();
    }

    public Map<String, String> getOriginMoFlowDomainData() {
        return mInnerTagData.getMoFlowDomainData();
    }

    /** The id to bucket on: the user id, else the luid. */
    public String getUserId() {
        return mUserId;
    }

    /**
     * The user info sent with AB and ad requests, keys as in the Unity bridge's innerTagData. The
     * snapshot already holds every value, so the context is not read.
     */
    public String toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", mUserId);
            jsonObject.put("mediaSource", mInnerTagData.getMediaSource());
            jsonObject.put("campaignId", mInnerTagData.getCampaignId());
            jsonObject.put("campaignName", mInnerTagData.getCampaignName());
            jsonObject.put("agency", mInnerTagData.getAgency());
            jsonObject.put("country", mInnerTagData.getCountry());
            jsonObject.put("deviceLanguage", mInnerTagData.getDeviceLanguage());
            jsonObject.put("deviceCategory", getDeviceCategory());
            jsonObject.put("deviceRam", mInnerTagData.getDeviceRam());
            jsonObject.put("osVersion", mInnerTagData.getOsVersion());
            jsonObject.put("appVersion", mInnerTagData.getAppVersion());
            jsonObject.put("firstAppVersion", mInnerTagData.getFirstAppVersion());
            jsonObject.put("firstInstallTime", mInnerTagData.getFirstInstallTime());
            jsonObject.put("livingDays", mInnerTagData.getLivingDays());
            jsonObject.put("moFlowDomainData", new JSONObject(mInnerTagData.getMoFlowDomainData()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}

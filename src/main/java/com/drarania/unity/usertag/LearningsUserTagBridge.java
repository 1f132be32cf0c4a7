/*
 * Connects Unity script code to the user tag library in both directions. Calls coming from Unity
 * are run on the Android UI thread through UnityPlayer.currentActivity and handed to
 * LearningsUserTag, with JSON arguments first turned into maps or lists. In the other direction,
 * init registers listeners that serialize attribution data and user tag data to JSON, or pass the
 * luid as a plain string, and deliver them with UnitySendMessage to the Unity object
 * "UserTagDataReceiver". init sets the Unity-specific ad value keys, initializes the library from
 * BridgeSettings, and only then attaches those listeners.
 */
package com.drarania.unity.usertag;

import com.drarania.usertag.LearningsUserTag;
import com.drarania.usertag.UserTagData;
import com.drarania.usertag.UserTagInitParameter;
import com.drarania.usertag.af.AfData;
import com.drarania.usertag.data.AdValueData;
import com.drarania.usertag.data.DeviceCategoryData;
import com.drarania.usertag.data.DeviceResolutionData;
import com.drarania.usertag.processor.inner.AdValueTagProcessor;
import com.drarania.usertag.util.GsonUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Learnings user tag Unity bridge
 *
 */
public class LearningsUserTagBridge {

    public static void init() {
        runOnUiThread(() -> {
            // Both keys are set inside the same task and ahead of LearningsUserTag.init, so they
            // are already in place when initialization runs.
            AdValueTagProcessor.setAdValueTagKey("sp_key_ad_value_tag_unity");
            AdValueTagProcessor.setAdInterEcpmKey("sp_key_ad_inter_ecpm_unity");
            LearningsUserTag.init(new UserTagInitParameter.Builder(UnityPlayer.currentActivity)
                    .setProductionId(BridgeSettings.getProductionId())
                    .setLearningsId(BridgeSettings.getLearningsId())
                    .setUuid(BridgeSettings.getUuid())
                    .setInstallTime(BridgeSettings.getInstallTime())
                    .setDebug(BridgeSettings.isDebug())
                    .setShowLog(BridgeSettings.isShowLog())
                    .build()
            );
            // Each listener targets the same Unity receiver object and picks the handler by method
            // name. The JSON builders never throw, so a failed conversion still delivers "{}" to
            // Unity rather than dropping the message.
            LearningsUserTag.addAfDataUpdateListener((afData) -> UnityPlayer.UnitySendMessage("UserTagDataReceiver", "UpdateAfData", getAfDataJson(afData)));
            LearningsUserTag.addUserTagUpdateListener((userTagData) -> UnityPlayer.UnitySendMessage("UserTagDataReceiver", "UpdateUserTagData", getUserTagDataJson(userTagData)));
            // Unlike the other two callbacks, the luid is forwarded as the raw string with no JSON
            // wrapping.
            LearningsUserTag.addLuidListener(UnityPlayer.currentActivity,(luid) -> UnityPlayer.UnitySendMessage("UserTagDataReceiver","UpdateLuid",luid));
        });
    }

    /**
     * Produces an object with five top-level keys: innerTagData, plus local and remote tag data,
     * each split into single-value and list-valued maps. Ad value, device resolution and device
     * category each become a small object shaped like {"name": tag name, "value": value}. Any
     * exception, including a null part such as a missing ad value entry, abandons the whole
     * object, and the method returns "{}" instead of partial data.
     */
    private static String getUserTagDataJson(UserTagData userTagData) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject innerTagDataObject = new JSONObject();
            UserTagData.InnerTagData innerTagData = userTagData.getInnerTagData();

            JSONObject adValueObject = new JSONObject();
            AdValueData adValueData = innerTagData.getAdValueData();
            adValueObject.put("name", adValueData.getTag().getName());
            adValueObject.put("value", adValueData.getValue());
            innerTagDataObject.put("adValueData", adValueObject);

            JSONObject deviceResolutionDataObject = new JSONObject();
            DeviceResolutionData deviceResolutionData = innerTagData.getDeviceResolutionData();
            deviceResolutionDataObject.put("name", deviceResolutionData.getTag().getName());
            deviceResolutionDataObject.put("value", deviceResolutionData.getValue());
            innerTagDataObject.put("deviceResolutionData", deviceResolutionDataObject);

            JSONObject deviceCategoryDataObject = new JSONObject();
            DeviceCategoryData deviceCategoryData = innerTagData.getDeviceCategoryData();
            deviceCategoryDataObject.put("name", deviceCategoryData.getTag().getName());
            deviceCategoryDataObject.put("value", deviceCategoryData.getValue());
            innerTagDataObject.put("deviceCategoryData", deviceCategoryDataObject);

            // These three values are wrapped in new JSONObject instances so they nest as objects
            // inside innerTagData rather than being written as plain values.
            innerTagDataObject.put("moFlowDomainData", new JSONObject(innerTagData.getMoFlowDomainData()));
            innerTagDataObject.put("pmFlowDomainData", new JSONObject(innerTagData.getPmFlowDomainData()));
            innerTagDataObject.put("uaAdTagData", new JSONObject(innerTagData.getUaAdTagData()));
            innerTagDataObject.put("country", innerTagData.getCountry());
            innerTagDataObject.put("deviceLanguage", innerTagData.getDeviceLanguage());
            innerTagDataObject.put("deviceRam", innerTagData.getDeviceRam());
            innerTagDataObject.put("firstAppVersion", innerTagData.getFirstAppVersion());
            innerTagDataObject.put("firstInstallTime", innerTagData.getFirstInstallTime());
            innerTagDataObject.put("livingDays", innerTagData.getLivingDays());
            innerTagDataObject.put("optimizeGoal", innerTagData.getOptimizeGoal());
            innerTagDataObject.put("optimizeModel", innerTagData.getOptimizeModel());
            innerTagDataObject.put("osVersion", innerTagData.getOsVersion());
            innerTagDataObject.put("appVersion", innerTagData.getAppVersion());
            innerTagDataObject.put("mediaSource", innerTagData.getMediaSource());
            innerTagDataObject.put("campaignId", innerTagData.getCampaignId());
            innerTagDataObject.put("campaignName", innerTagData.getCampaignName());
            innerTagDataObject.put("agency", innerTagData.getAgency());
            innerTagDataObject.put("hasAdIdentify", innerTagData.getHasAdIdentify());
            innerTagDataObject.put("dynamicAdValue", innerTagData.getDynamicAdValue());
            innerTagDataObject.put("firstLearningsChannel", innerTagData.getFirstLearningsChannel());
            innerTagDataObject.put("lastLearningsChannel", innerTagData.getLastLearningsChannel());
            innerTagDataObject.put("lowPerfDevice", innerTagData.getLowPerfDevice());
            innerTagDataObject.put("deviceBrandName", innerTagData.getDeviceBrandName());
            innerTagDataObject.put("deviceInternalCode", innerTagData.getDeviceInternalCode());

            jsonObject.put("innerTagData", innerTagDataObject);
            // Local and remote data are each read twice, once for single-value tags and once for
            // list tags, which gives four separate nested objects.
            jsonObject.put("localTagData", new JSONObject(userTagData.getLocalTagData().getAllTagData()));
            jsonObject.put("localListTagData", new JSONObject(userTagData.getLocalTagData().getAllListTagData()));
            jsonObject.put("remoteTagData", new JSONObject(userTagData.getRemoteTagData().getAllTagData()));
            jsonObject.put("remoteListTagData", new JSONObject(userTagData.getRemoteTagData().getAllListTagData()));

            return jsonObject.toString();
        } catch (Throwable e) {
        }

        return "{}";
    }

    /**
     * Copies six named attribution fields to the top level and nests the complete raw data under
     * "allData". As with the user tag builder, any exception yields "{}".
     */
    private static String getAfDataJson(AfData afData) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mediaSource", afData.getMediaSource());
            jsonObject.put("afStatus", afData.getAfStatus());
            jsonObject.put("campaignId", afData.getCampaignId());
            jsonObject.put("campaignName", afData.getCampaignName());
            jsonObject.put("adSetId", afData.getAdSetId());
            jsonObject.put("agency", afData.getAgency());
            jsonObject.put("allData", new JSONObject(afData.getAllData()));
            return jsonObject.toString();
        } catch (Throwable e) {
        }
        return "{}";
    }

    /**
     * Expects a flat JSON object from Unity and turns it into a string map. optString converts
     * each value to text, so {"a":"x","n":3} becomes a=x and n=3, both as strings. Malformed JSON
     * is caught on the UI thread and its stack trace is printed, and in that case the library is
     * not called at all.
     */
    public static void setAfData(String afDataJson) {
        runOnUiThread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(afDataJson);
                Map<String, String> map = new HashMap<>();
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = jsonObject.optString(key);
                    map.put(key, value);
                }

                LearningsUserTag.setAfData(map);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Needs a live current activity, because the debug view is opened with it.
     */
    public static void openDebugView() {
        runOnUiThread(() -> {
            LearningsUserTag.openDebugView(UnityPlayer.currentActivity);
        });
    }

    public static void addLocalTag(String key, String value) {
        runOnUiThread(() -> {
            LearningsUserTag.addLocalTag(key, value);
        });
    }

    /**
     * Unlike the other entry points, this one parses the JSON list on the caller's thread before
     * anything is posted. A null result or an empty list such as "[]" is dropped silently and
     * never reaches the library.
     */
    public static void addLocalListTag(String key, String listTagJson) {
        List<String> list = GsonUtils.fromJson(listTagJson);
        if (list != null && !list.isEmpty()) {
            runOnUiThread(() -> {
                LearningsUserTag.addLocalTag(key, list);
            });
        }
    }

    public static void removeLocalTag(String key) {
        runOnUiThread(() -> {
            LearningsUserTag.removeLocalTag(key);
        });
    }

    /**
     * The user id is forwarded unchanged, null included.
     */
    public static void setUserId(String uid){
        runOnUiThread(()-> LearningsUserTag.setUserId(uid));
    }

    /**
     * Reads UnityPlayer.currentActivity on every call, so an activity must exist; a null activity
     * throws NullPointerException on the calling thread. Activity.runOnUiThread runs the task at
     * once when it is already on the UI thread and posts it otherwise.
     */
    private static void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
}

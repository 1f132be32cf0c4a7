/*
 * Exposes the A/B test manager to Unity as static methods that take and return strings, several of
 * them as JSON built with the shared Gson instance. init parses the settings JSON on the calling
 * thread, then builds the init parameters on the UI thread and registers a callback. That callback
 * pushes init, update and remote-config events to the Unity object ABTestManager. Calls that
 * change state, such as setAccountId, setServerTag and dyeingTag, are handed to
 * UnityUtil.runOnUiThread. Getters call the manager directly on whichever thread Unity calls from.
 */
package com.drarania.unity.abtest;

import com.drarania.abcenter.util.AbCenterUtil;
import com.minovex.abtest.AbTestManager;
import com.minovex.abtest.business.AbDataManager;
import com.minovex.abtest.model.AbInitParams;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AbTestBridge {

  private static final String TAG = "AbTestBridge";

  /**
   * Forwards the raw JSON unchanged; any parsing is left to AbTestDataMerge.
   */
  public static void mergeData(String keyValueListJson) {
    AbTestDataMerge.mergeData(keyValueListJson);
  }

  /**
   * AB 初始化参数
   *
   * @param settingsJson {@link AbTestSettings}
   */
  public static void init(String settingsJson) {
    LogUtil.i(TAG, "init：" + settingsJson);
    // Parsing happens before the work is posted, so malformed JSON makes Gson throw back to the
    // Unity caller instead of failing on the UI thread.
    AbTestSettings settings = AbCenterUtil.getGson().fromJson(settingsJson, AbTestSettings.class);
    UnityUtil.runOnUiThread(
      () -> {
        AbInitParams params = new AbInitParams()
          .setContext(UnityUtil.getContext())
          .setDebug(settings.isDebug())
          .setShowLog(settings.isShowLog())
          .setUpdateByAccountId(settings.isUpdateByAccountId())
          .setProductionId(settings.getProductionId())
          .setDefaultConfigFileName(settings.getDefaultConfigFileName())
          .setDyeing(settings.isDyeing())
          .setFilterGroupKeyList(settings.getFilterGroupKeyList())
          .setAbResultCallback(new AbTestManager.AbResultCallback() {
            @Override
            public void onInit(Map<String, Object> result) {
              // The init result map reaches Unity as a single JSON object string.
              String json = AbCenterUtil.getGson().toJson(result);
              UnityUtil.unitySendMessage("ABTestManager", "OnInit", json);
            }

            @Override
            public void onUpdate(
              AbTestManager.UpdateType updateType,
              Map<String, Object> paramsMap) {
              // Lower-casing with Locale.US keeps the type string the same on every device locale,
              // so Unity can match it reliably.
              String type = updateType.name().toLowerCase(Locale.US);
              // UpdateInfo combines the type string and the changed parameters into one JSON
              // payload.
              String json = AbCenterUtil.getGson().toJson(new UpdateInfo(type, paramsMap));
              UnityUtil.unitySendMessage("ABTestManager", "OnUpdate", json);
            }

            @Override
            public void onRemoteConfigResult() {
              // Signal-only event: the payload is an empty string.
              UnityUtil.unitySendMessage("ABTestManager", "OnRemoteConfigResult", "");
            }
          });
        // The manager is initialised only after every parameter and the callback are set, inside
        // the same UI-thread task.
        AbTestManager.getInstance().init(params);
      });
  }


  /**
   * 设置渠道和国家
   */
  public static void setGroupIdAndCountry(String groupId, String country) {
    UnityUtil.runOnUiThread(() -> AbTestManager.getInstance().setGroupIdAndCountry(UnityUtil.getContext(), groupId, country));
  }

  /**
   * AB 实验相关
   */
  public static void dyeingTag(String tag) {
    UnityUtil.runOnUiThread(() -> AbTestManager.getInstance().dyeingTag(tag));
  }


  public static String getGroupId() {
    return AbTestManager.getInstance().getGroupId(UnityUtil.getContext());
  }

  public static String getCountry() {
    return AbTestManager.getInstance().getCountry(UnityUtil.getContext());
  }

  public static String getExperimentValue(String key) {
    // The value is wrapped in a one-entry map so Unity gets an object keyed by the request; for
    // example, key "color" with value "red" yields {"color":"red"}.
    Map<String, Object> map = new HashMap<>();
    Object value = AbTestManager.getInstance().get(key);
    map.put(key, value);
    return AbCenterUtil.getGson().toJson(map);
  }

  public static String getAllTag() {
    return AbTestManager.getInstance().getAllTag();
  }

  public static String getDyeingTag() {
    return AbTestManager.getInstance().getDyeingTag();
  }

  public static String getAllExperiments() {
    Map<String, Object> abExperimentResult = AbTestManager.getInstance().getAllExperiments();
    return AbCenterUtil.getGson().toJson(abExperimentResult);
  }

  public static String getAllPublishExperiments() {
    Map<String, Object> abExperimentResult = AbTestManager.getInstance().getAllPublishExperiments();
    return AbCenterUtil.getGson().toJson(abExperimentResult);
  }

  public static String getAbUserInfoJson() {
    // Uses UnityPlayer.currentActivity as the context, as setAccountId does, rather than
    // UnityUtil.getContext.
    return AbTestManager.getInstance().getAbUserInfoJson(UnityPlayer.currentActivity);
  }

  /**
   * 动态染色 key-value
   */
  public static void setServerTag(String keyListJson, String valueListJson) {
    UnityUtil.runOnUiThread(() -> {
      // Both JSON arrays are parsed inside the posted task, so a parse failure happens on the UI
      // thread rather than reaching the caller.
      List<String> keyList = AbCenterUtil.getListFromJson(keyListJson);
      List<Object> valueList = AbCenterUtil.getListFromJson(valueListJson);
      AbTestManager.getInstance().setServerTag(keyList, valueList);
    });
  }

  public static void dyeingServerTag(String serverTag) {
    UnityUtil.runOnUiThread(() -> AbTestManager.getInstance().dyeingServerTag(serverTag));
  }


  /**
   * 设置账号
   */
  public static void setAccountId(String accountId) {
    UnityUtil.runOnUiThread(() -> AbTestManager.getInstance().setAccountId(UnityPlayer.currentActivity, accountId));
  }

  /**
   * 获取染色状态
   */
  public static boolean isDyeing(String serverTag) {
    return AbTestManager.getInstance().isDyeing(serverTag);
  }

  public static String getGroupStatus(String serverTag) {
    // The status enum's name is lower-cased with Locale.US, so the text does not vary with device
    // locale.
    return AbTestManager.getInstance().getGroupStatus(serverTag).name().toLowerCase(Locale.US);
  }

  public static String getDyeingTime(String experimentName) {
    return AbTestManager.getInstance().getDyeingTime(experimentName);
  }

  public static String getAllDyeingTimes() {
    Map<String, String> allDyeingTimes = AbTestManager.getInstance().getAllDyeingTimes();
    return AbCenterUtil.getGson().toJson(allDyeingTimes);
  }

  public static String getExtraInfo(String key) {
    String extraInfo = AbTestManager.getInstance().getExtraInfo(key);
    // Unlike getDyeingTime, the string goes through Gson, so Unity receives a quoted JSON string
    // literal: abc becomes "abc", and a null becomes null.
    return AbCenterUtil.getGson().toJson(extraInfo);
  }

  public static String getAllExtraInfos() {
    // Reads from AbDataManager directly rather than through AbTestManager.
    Map<String, String> allExtraInfos = AbDataManager.get().getAllExtraInfos();
    return AbCenterUtil.getGson().toJson(allExtraInfos);
  }

  public static String getFlowDomainResult() {
    Map<String, Object> flowDomainResult = AbTestManager.getInstance().getFlowDomainResult();
    return AbCenterUtil.getGson().toJson(flowDomainResult);
  }


}

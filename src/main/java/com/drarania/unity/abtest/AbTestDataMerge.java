package com.drarania.unity.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.minovex.abtest.business.AbDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes over values the game kept itself, e.g. from an earlier AB SDK, as
 * [{"key": "group_id", "value": "g1"}, ...]: each pair goes into the AB prefs unless the key is
 * already set there, so the SDK's own values win.
 */
public class AbTestDataMerge {
  private static final String TAG = "AbTestDataMerge";

  public static void mergeData(String keyValueListJson) {
    SharedPreferences prefs = UnityUtil.getContext()
      .getSharedPreferences(AbDataManager.PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    try {
      JSONArray array = new JSONArray(keyValueListJson);
      for (int i = 0; i < array.length(); i++) {
        JSONObject pair = array.getJSONObject(i);
        String key = pair.getString("key");
        if (!prefs.contains(key)) {
          editor.putString(key, pair.optString("value"));
        }
      }
    } catch (JSONException e) {
      LogUtil.i(TAG, "mergeData: bad JSON " + e.getMessage());
    }
    editor.apply();
  }
}

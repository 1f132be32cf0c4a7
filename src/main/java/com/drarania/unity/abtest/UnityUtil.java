/*
 * Wraps UnityPlayer's static calls. runOnUiThread posts work to the current activity's UI thread,
 * getContext returns that same activity as the Context, and unitySendMessage passes its three
 * strings through unchanged.
 */
package com.drarania.unity.abtest;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class UnityUtil {
  private static final String TAG = "UnityUtil";

  public static void runOnUiThread(Runnable runnable) {
    UnityPlayer.currentActivity.runOnUiThread(runnable);
  }

  public static Context getContext() {
    return UnityPlayer.currentActivity;
  }

  public static void unitySendMessage(String obj, String method, String arg) {
    UnityPlayer.UnitySendMessage(obj, method, arg);
  }
}

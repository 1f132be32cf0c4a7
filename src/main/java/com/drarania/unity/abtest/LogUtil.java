/*
 * Writes each message to the Android log at info level, under the caller's tag.
 */
package com.drarania.unity.abtest;

import android.util.Log;

/**
 * The AB bridge's log.
 */
public class LogUtil {
  private static final String TAG = "AbTestBridge_LogUtil";

  public static void i(String tag, String msg) {
    Log.i(tag, msg);
  }
}

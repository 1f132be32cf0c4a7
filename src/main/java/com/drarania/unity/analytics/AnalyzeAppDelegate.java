/*
 * Application lifecycle hook that sets up the analytics manager when the app is created, using
 * values from the application's manifest meta-data. onCreate first stores the application context
 * for getContext. It continues only in the main process and only if the package lookup succeeds.
 * It then reads dev mode, keys, product id, secret and log level, configures AnalyticsLogger and
 * passes everything to AnalyzeManager.init. The registered callback forwards conversion data to
 * GameAnalytics and to the Unity object AnalyticsUnityHelper, and reports a conversion failure to
 * Unity only on the first failure. The other lifecycle methods are empty.
 */
package com.drarania.unity.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dalriren.unity.delegate.IAppDelegate;
import com.drarania.analytics.common.LogLevel;
import com.drarania.analyze.AnalyzeManager;
import com.drarania.analyze.AnalyzeParams;
import com.drarania.analyze.platform.AppsflyerCallback;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyzeAppDelegate implements IAppDelegate {

  private static final String TAG = "GameAnalytics-AnalyzeAppDelegate";
  private static Context sContext;
  /**
   * Per-instance flag: once set to true it is never cleared, so later conversion failures are not
   * forwarded.
   */
  private boolean hasSendAfFail = false;

  @Override
  public void onCreate(Application application) {
    // The context is set before the process check, so getContext works in every process, including
    // those where analytics is not set up.
    sContext = application.getApplicationContext();

    if (!isMainProcess(application.getApplicationContext())) {
      return;
    }

    ApplicationInfo appInfo;
    try {
      appInfo = application.getPackageManager().getApplicationInfo(
        application.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, analytics set-up is skipped without any logging.
      return;
    }

    boolean devMode = appInfo.metaData.getBoolean("com.drarania.unity.analyze.DEV_MODE", false);
    String afDevKey = appInfo.metaData.getString("com.drarania.unity.analyze.AF_DEV_KEY", "");
    // With no LOG_LEVEL entry the value defaults to 3, which switchLogLevel maps to INFO.
    int logLevel = appInfo.metaData.getInt("com.drarania.unity.analyze.LOG_LEVEL", 3);
    AnalyticsLogger.setLogLevel(logLevel);

    if (AnalyticsLogger.getVerbose()) {
      AnalyticsLogger.debug(TAG, "devMode = " + devMode);
      // The developer key is masked as *** so its value never reaches the log; an empty key logs
      // as empty.
      AnalyticsLogger.debug(TAG, "afDevKey = " + (TextUtils.isEmpty(afDevKey) ? "" : "***"));
    }

    AnalyzeManager.init(new AnalyzeParams.Builder(application)
      .setDevMode(devMode)
      .setAppsflyerCallback(new AppsflyerCallback() {
        @Override
        public void onConversionDataSuccess(Map<String, String> map) {
          super.onConversionDataSuccess(map);
          try {

            if (AnalyticsLogger.getVerbose()) {
              AnalyticsLogger.info("NativeAnalytics", "onConversionDataSuccess map = " + new JSONObject(map));
            }

            // The same JSON string is stored through GameAnalytics and sent to Unity; any
            // exception in this block is printed and not rethrown.
            String json = new JSONObject(map).toString();
            GameAnalytics.setAfConversionData(json);
            UnityPlayer.UnitySendMessage("AnalyticsUnityHelper", "OnAppsflyerConversionDataSucceed", json);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onConversionDataFail(String error) {
          super.onConversionDataFail(error);

          // Every failure is logged in verbose mode, including ones not forwarded to Unity.
          if (AnalyticsLogger.getVerbose()) {
            AnalyticsLogger.info("NativeAnalytics", "onConversionDataFail reason = " + error);
          }

          // 失败回调只向 Unity 发送一次
          if (!hasSendAfFail) {
            UnityPlayer.UnitySendMessage("AnalyticsUnityHelper", "OnAppsflyerConversionDataFail", error);
            hasSendAfFail = true;
          }
        }
      })
      .setVersionName(packageName(application)) // 设置版本
      .setProductionId(appInfo.metaData.getString("com.drarania.unity.analyze.PRODUCT_ID"))
      .setSecret(appInfo.metaData.getString("com.drarania.unity.analyze.SECRET"))
      .setKeyId(appInfo.metaData.getString("com.drarania.unity.analyze.API_KEY"))
      .setAfDevKey(afDevKey)
      .setLogLevel(switchLogLevel(logLevel))
      .build()
    );

  }

  @Override
  public void onAttachBaseContext(Context base) {

  }

  @Override
  public void onConfigurationChanged(Application application, Configuration newConfig) {

  }

  @Override
  public void onLowMemory(Application application) {

  }

  @Override
  public void onTerminate(Application application) {

  }

  @Override
  public void onTrimMemory(Application application, int level) {

  }

  /**
   * Returns null until onCreate has run.
   */
  public static Context getContext() {
    return sContext;
  }

  /**
   * True only when a running process has both the package name as its process name and the current
   * pid. An unavailable service or an empty process list gives false, which makes onCreate skip
   * analytics set-up.
   */
  public static boolean isMainProcess(Context context) {
    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) {
      return false;
    }
    final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    final int myPid = android.os.Process.myPid();
    if (procInfos == null || procInfos.size() == 0) {
      return false;
    }
    for (ActivityManager.RunningAppProcessInfo info : procInfos) {
      if (!TextUtils.equals(info.processName, context.getPackageName())) {
        continue;
      }
      if (info.pid == myPid) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the installed package's versionName, or null when the package lookup fails.
   */
  public static String packageName(final Context context) {
    PackageManager manager = context.getPackageManager();
    String name = null;
    try {
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
      name = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return name;
  }

  /**
   * Maps the manifest integer to a logger level: 4 gives DEBUG, 3 INFO, 2 WARN and 1 ERROR.
   * Anything else, such as 0 or 5, gives SILENCE.
   */
  private static LogLevel switchLogLevel(int type) {
    switch (type) {
      case 4:
        return LogLevel.DEBUG;
      case 3:
        return LogLevel.INFO;
      case 2:
        return LogLevel.WARN;
      case 1:
        return LogLevel.ERROR;
      default:
        return LogLevel.SILENCE;
    }
  }
}

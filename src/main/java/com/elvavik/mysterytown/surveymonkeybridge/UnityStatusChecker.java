/*
 * Delivers survey response strings to the Unity object "SurveyMonkeyManager" through its
 * "HandleSurveyCompleted" method, and holds them in a static list while no live Unity activity
 * exists. onUnityActivated must be called later to flush that list.
 */
package com.elvavik.mysterytown.surveymonkeybridge;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityStatusChecker {

    /**
     * Shared by all calls; entries keep arrival order and stay until onUnityActivated clears them.
     */
    private static final List<String> messageQueue = new ArrayList<>();

    public static void sendMessageToUnity(String response) {
        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing()) {
            UnityPlayer.UnitySendMessage("SurveyMonkeyManager", "HandleSurveyCompleted", response);
        } else {
            messageQueue.add(response);
            Log.d("SurveyMonkeyBridge", "Unity not active, message cached: " + response);
        }
    }

    public static void onUnityActivated() {
        for (String message : messageQueue) {
            UnityPlayer.UnitySendMessage("SurveyMonkeyManager", "HandleSurveyCompleted", message);
            Log.d("SurveyMonkeyBridge", "Message sent to Unity: " + message);
        }
        messageQueue.clear();
    }
}

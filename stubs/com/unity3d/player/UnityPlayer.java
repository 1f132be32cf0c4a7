// Stand-in for the Unity engine's player: the engine can't run here. It keeps the current
// activity and logs each message that the Android side sends to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String arg) {
        Log.i(TAG, "UnitySendMessage " + obj + "." + method + "(" + arg + ")");
    }
}

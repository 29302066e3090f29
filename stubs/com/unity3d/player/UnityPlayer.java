// Stand-in for the Unity engine's UnityPlayer: it holds the current activity and delivers each message
// to the game by logging it under the tag "Unity", so that a run shows what the game receives.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

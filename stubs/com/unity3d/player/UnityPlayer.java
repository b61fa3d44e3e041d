// Stand-in for Unity's UnityPlayer (the host program, not served here): it holds the activity that
// Unity's own activity sets, and prints each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only prints; Unity delivers it.
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}

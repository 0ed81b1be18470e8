// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the host engine, which is not rebuilt here.
// It holds the current activity and prints each message sent to the game, one line each.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * This stub only prints, while Unity delivers the message to the named method of the named
     * GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}

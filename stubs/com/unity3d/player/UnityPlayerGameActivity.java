// Stand-in for Unity's GameActivity-based player (com.unity3d.player.UnityPlayerGameActivity), the host engine,
// which is not rebuilt here. Like Unity's, it makes itself the current activity when it is created.
package com.unity3d.player;

import android.os.Bundle;

import com.google.androidgamesdk.GameActivity;

public class UnityPlayerGameActivity extends GameActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No player is built or shown here, unlike Unity's activity, which creates the player and
        // its view.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

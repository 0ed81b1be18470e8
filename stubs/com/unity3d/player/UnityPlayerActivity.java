// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), the host engine, which is not
// rebuilt here. Like Unity's, it makes itself the current activity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No UnityPlayer view is built or shown here, unlike Unity's activity, which creates one
        // as its content.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

// Stand-in for the Android Game SDK's GameActivity (com.google.androidgamesdk.GameActivity), which is not served
// here. The real one hosts a game's native code; this one is a plain Activity.
package com.google.androidgamesdk;

import android.app.Activity;

/**
 * This is an empty Activity here, unlike the Game SDK's GameActivity, which loads and runs the
 * game's native code.
 */
public class GameActivity extends Activity {
}

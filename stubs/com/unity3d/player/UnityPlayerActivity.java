// Stand-in for the Unity engine's player activity, which loads this
// plug-in and can't be had here: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

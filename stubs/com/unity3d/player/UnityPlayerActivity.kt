// Stand-in for the Unity engine's UnityPlayerActivity, which the Unity host supplies at run time.
// It is a plain Activity, so that the plug-in's activities build and start without the engine.
package com.unity3d.player

import android.app.Activity

open class UnityPlayerActivity : Activity()

// Stand-in for Godot's engine: the game's activity, and its script's handler for each signal.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?, val onSignal: (String) -> Unit)

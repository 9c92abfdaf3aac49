// Stand-in for Godot's plugin types.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    protected val activity: Activity? get() = godot.activity

    fun runOnUiThread(action: Runnable) = activity?.runOnUiThread(action)

    // There is no render thread here: the action runs at once.
    fun runOnRenderThread(action: Runnable) = action.run()

    // Refuses a signal not declared with these argument types.
    protected fun emitSignal(name: String, vararg args: Any?) {
        val types = getPluginSignals().first { it.name == name }.paramTypes
        require(types.size == args.size && types.indices.all { types[it].isInstance(args[it]) }) { name }
        // Delivers the signal at once on the calling thread, where Godot instead passes it on to
        // the engine.
        godot.onSignal("$name ${args.toList()}")
    }
}

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)

// Marks the methods that a game's script may call.
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot

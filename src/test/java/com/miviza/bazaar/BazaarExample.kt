/*
 * Runs the plugin class that the manifest names inside Robolectric, on an activity whose package
 * manager lists the Bazaar app. startBazaar builds it through its Godot constructor and hands it a
 * signal handler. BazaarExample then invokes annotated methods by name from a system property.
 * BazaarPluginTest records each signal as text. Both idle the main looper after calls, because the
 * stub's answers are posted there and arrive only then.
 */
package com.miviza.bazaar

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.Payment
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// Creates the plugin that the manifest registers, as Godot does, on a device with Bazaar.
fun startBazaar(onSignal: (String) -> Unit): Any {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    // Without this package the stub's connect reports failure, which
    // withoutBazaarAWaitingPurchaseFails relies on by removing it.
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.farsitel.bazaar" })
    val manifest = File("src/main/AndroidManifest.xml").readText()
    // Takes the value of the meta-data entry whose name ends in plugin.v2.Bazaar and is directly
    // followed by android:value. The lazy match stops at the next quote, and a manifest without
    // such an entry makes !! throw.
    val name = Regex("plugin.v2.Bazaar\" android:value=\"(.+?)\"").find(manifest)!!.groupValues[1]
    // The named class needs a public constructor that takes exactly one Godot.
    return Class.forName(name).getConstructor(Godot::class.java).newInstance(Godot(activity, onSignal))
}

// The start: makes the calls that -Dgdscript names, as Godot would, and prints what comes back.
@RunWith(RobolectricTestRunner::class)
class BazaarExample {
    @Test
    fun run() {
        val plugin = startBazaar(::println)
        ShadowLog.stream = System.out
        // Calls are split on semicolons, trimmed, and empty ones are dropped. For example,
        // -Dgdscript="init key; purchase coins" makes two calls, and an absent property makes
        // none.
        for (call in System.getProperty("gdscript", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val name = call.substringBefore(' ')
            // Picks the first public method with this name that carries UsedByGodot; an unknown
            // name makes first throw NoSuchElementException.
            val method = plugin.javaClass.methods.first { it.name == name && it.isAnnotationPresent(UsedByGodot::class.java) }
            // The argument is everything after the first space, so "init" alone passes an empty
            // string to a one-parameter method.
            val result = if (method.parameterCount == 0) method.invoke(plugin) else method.invoke(plugin, call.substringAfter(' ', ""))
            if (method.returnType != Void.TYPE) println("$name: $result")
            // Runs the answers the stub posted, so their signals print before the next call and
            // that call sees the state they left.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

// Each job through the plugin that the start creates.
@RunWith(RobolectricTestRunner::class)
class BazaarPluginTest {
    private val signals = mutableListOf<String>()
    private val plugin = startBazaar { signals += it } as BazaarPlugin

    @After
    fun unpaid() {
        // paid lives in the stub's companion object and would otherwise carry over into the next
        // test.
        Payment.paid = false
    }

    // Lets the answers arrive; returns the signals since the last call.
    private fun answers() = shadowOf(Looper.getMainLooper()).idle().let { signals.joinToString("; ").also { signals.clear() } }

    // Its signals are checked on each emit.
    @Test
    fun godotLearnsItsName() {
        assertEquals("Bazaar", plugin.getPluginName())
    }

    @Test
    fun initConnects() {
        plugin.init("")
        assertEquals("connection_changed [true]", answers())
        assertTrue(plugin.connected_now())
    }

    @Test
    fun paidPurchaseIsPendingUntilConsumed() {
        Payment.paid = true
        plugin.init("key")
        plugin.purchase("coins") // waits for the connection
        val bought = answers()
        // The stub's token is a random UUID, so it is read from the signal text rather than
        // expected.
        val token = bought.substringAfter("purchase_result [coins, ").substringBefore(",")
        assertTrue(token.isNotEmpty())
        assertEquals("connection_changed [true]; purchase_began [coins]; purchase_result [coins, $token, true]", bought)
        // A paid purchase that is not yet consumed is reported again by check_pending.
        plugin.check_pending()
        assertEquals("purchase_result [coins, $token, true]", answers())
        plugin.consume(token)
        plugin.check_pending()
        assertEquals("", answers())
    }

    @Test
    fun purchaseBeforeInitFailsAndUnpaidIsCanceled() {
        plugin.purchase("early")
        assertEquals("purchase_error [early, failed]; purchase_result [early, , false]", answers())
        plugin.init("")
        // Discards the connection signal so that the next assertion sees only the purchase.
        answers()
        plugin.purchase("coins")
        // paid is false here, so the stub cancels the flow.
        assertEquals("purchase_began [coins]; purchase_error [coins, canceled]; purchase_result [coins, , false]", answers())
    }

    @Test
    fun withoutBazaarAWaitingPurchaseFails() {
        // With the package gone, the stub's connect fails, and the waiting purchase fails with it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).removePackage("com.farsitel.bazaar")
        plugin.init("")
        plugin.purchase("coins")
        assertEquals("connection_changed [false]; purchase_error [coins, no_bazaar]; purchase_result [coins, , false]", answers())
        assertFalse(plugin.connected_now())
    }
}

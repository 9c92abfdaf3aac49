/*
 * Connects GDScript to the Poolakey payment client and reports every outcome back to the game as
 * Godot signals. Calls from the engine move onto the UI thread, and signals go back out on the
 * render thread through emit. init must run first: it builds the one Payment and connects. Until
 * then, purchase reports a failure and consume and check_pending do nothing. The connected flag
 * and waitingSku are shared by purchase and the connection callbacks, so a purchase asked for
 * while disconnected is held and then started or failed once the connection attempt settles.
 */
package com.miviza.bazaar

import android.util.Log
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

// In-app purchases through Bazaar (Cafe Bazaar). GDScript drives it through
// the signals below.
class BazaarPlugin(godot: Godot) : GodotPlugin(godot) {

    companion object {
        private const val TAG = "RazmBazaar"
    }

    /**
     * Set once by init; null means init has not run yet or found no activity.
     */
    private var payment: Payment? = null
    private var connection: Connection? = null
    /**
     * Only the connection callbacks change this, so it reflects the most recent connection
     * outcome.
     */
    private var connected = false
    // A purchase asked for while the service is still connecting; run once it is.
    private var waitingSku: String? = null

    override fun getPluginName(): String = "Bazaar"

    /**
     * The argument types here must match the emit calls. purchase_result is (sku, token, success),
     * with an empty token on failure. javaObjectType gives the boxed Boolean class rather than the
     * primitive.
     */
    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo("purchase_result", String::class.java, String::class.java, Boolean::class.javaObjectType),
        SignalInfo("purchase_error", String::class.java, String::class.java),
        SignalInfo("connection_changed", Boolean::class.javaObjectType),
        SignalInfo("purchase_began", String::class.java)
    )

    // Start Bazaar with the RSA key, used to verify each purchase's signature.
    // A blank key turns signature checking off.
    @UsedByGodot
    fun init(rsaKey: String) {
        runOnUiThread {
            // Later init calls are ignored once a Payment exists, so the key from the first
            // successful call stays in use.
            if (payment != null) return@runOnUiThread
            val security = if (rsaKey.isBlank()) SecurityCheck.Disable
            else SecurityCheck.Enable(rsaKey)
            // With no activity attached, nothing is created, so a later init can still succeed.
            val host = activity ?: return@runOnUiThread
            Log.i(TAG, "init (rsa check: ${!rsaKey.isBlank()})")
            payment = Payment(host, PaymentConfiguration(security))
            connect()
        }
    }

    // True while the Bazaar service is connected.
    @UsedByGodot
    fun connected_now(): Boolean = connected

    // Buy the product with the given sku. The result arrives on
    // purchase_result; a failure is also reported on purchase_error.
    @UsedByGodot
    fun purchase(sku: String) {
        // This log reads connected on the caller's thread, before the hop to the UI thread where
        // the flag is checked again.
        Log.i(TAG, "purchase asked: $sku (connected: $connected)")
        runOnUiThread {
            val pay = payment
            if (pay == null) {
                Log.w(TAG, "purchase: not initialised")
                fail(sku, "failed")
                return@runOnUiThread
            }
            // Only one sku is held. A second purchase made before the connection settles replaces
            // the first, and the first then never gets a result.
            if (!connected) {
                // Not connected yet: remember the sku and connect; the
                // purchase starts once the connection succeeds.
                waitingSku = sku
                connect()
                return@runOnUiThread
            }
            startPurchase(pay, sku)
        }
    }

    // Consume the given purchase token.
    @UsedByGodot
    fun consume(token: String) {
        runOnUiThread {
            // Without a Payment the call is skipped. Success and failure are only logged and never
            // signalled.
            payment?.consumeProduct(token) {
                consumeSucceed { Log.i(TAG, "consumed") }
                consumeFailed { Log.w(TAG, "consume failed: ${it.message}") }
            }
        }
    }

    // Fetch the purchased products; each is reported on purchase_result as
    // (sku, token, success=true).
    @UsedByGodot
    fun check_pending() {
        runOnUiThread {
            // Each call emits every returned purchase again, so the receiver must handle tokens it
            // has already seen.
            payment?.getPurchasedProducts {
                querySucceed { purchases ->
                    for (purchase in purchases) emit("purchase_result", purchase.productId, purchase.purchaseToken, true)
                }
                queryFailed { Log.w(TAG, "query failed: ${it.message}") }
            }
        }
    }

    // Open (or re-open) the connection to Bazaar's service; its outcome arrives
    // on connection_changed.
    private fun connect() {
        val pay = payment ?: return
        Log.i(TAG, "connecting to Bazaar")
        // Dropping the previous connection first keeps only one set of callbacks live.
        connection?.disconnect()
        connection = pay.connect {
            connectionSucceed {
                Log.i(TAG, "connected")
                connected = true
                emit("connection_changed", true)
                // A purchase asked for while disconnected goes through now.
                val waiting = waitingSku
                waitingSku = null
                if (waiting != null) startPurchase(pay, waiting)
            }
            // A held purchase fails here. For example, purchase("coins") made while disconnected
            // leads to connection_changed(false), then purchase_error("coins","no_bazaar"), then
            // purchase_result("coins","",false).
            connectionFailed {
                connected = false
                Log.w(TAG, "connection failed: ${it.message}")
                emit("connection_changed", false)
                val waiting = waitingSku
                waitingSku = null
                if (waiting != null) fail(waiting, "no_bazaar")
            }
            // waitingSku is left alone here, so a held purchase waits for the next connection
            // outcome.
            disconnected {
                Log.w(TAG, "disconnected")
                connected = false
                emit("connection_changed", false)
            }
        }
    }

    private fun startPurchase(pay: Payment, sku: String) {
        // The purchase flow needs a ComponentActivity for its activity result
        // registry.
        val host = activity as? ComponentActivity
        if (host == null) {
            fail(sku, "failed")
            return
        }
        pay.purchaseProduct(host.activityResultRegistry, PurchaseRequest(sku, "", null)) {
            purchaseFlowBegan {
                Log.i(TAG, "purchase began: $sku")
                emit("purchase_began", sku)
            }
            failedToBeginFlow {
                Log.w(TAG, "purchase could not begin: ${it.message}")
                fail(sku, "failed")
            }
            // Only this path carries a real token, which is the value consume expects.
            purchaseSucceed {
                emit("purchase_result", sku, it.purchaseToken, true)
            }
            purchaseCanceled {
                fail(sku, "canceled")
            }
            purchaseFailed {
                Log.w(TAG, "purchase failed: ${it.message}")
                fail(sku, "failed")
            }
        }
    }

    // Report a failed purchase on purchase_error and purchase_result.
    private fun fail(sku: String, why: String) {
        emit("purchase_error", sku, why)
        // purchase_error always fires before purchase_result for the same failure.
        emit("purchase_result", sku, "", false)
    }

    // Signals are emitted on the render thread.
    private fun emit(name: String, vararg args: Any?) {
        runOnRenderThread { emitSignal(name, *args) }
    }
}

// Stand-in for Poolakey and the Bazaar app: answers later, connects when the app is
// installed, and cancels each purchase unless a test sets paid.
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.UUID

/**
 * config is ignored, so no purchase signature is checked, unlike Poolakey with
 * SecurityCheck.Enable.
 */
class Payment(private val context: Context, config: PaymentConfiguration) {
    companion object {
        var paid = false
    }

    private val owned = mutableListOf<PurchaseInfo>()

    private fun later(callback: Callback.() -> Unit, answer: Callback.() -> Unit) {
        val on = Callback().apply(callback)
        Handler(Looper.getMainLooper()).post { on.answer() }
    }

    fun connect(callback: Callback.() -> Unit) = Connection().also { connection ->
        later(callback) {
            if (!connection.open) return@later
            if (context.packageManager.getInstalledPackages(0).any { it.packageName == "com.farsitel.bazaar" }) succeed()
            else failed(IllegalStateException("Bazaar is not installed"))
        }
    }

    /**
     * registry goes unused and no Bazaar screen opens; unlike Poolakey, the outcome comes from
     * paid rather than from the user.
     */
    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: Callback.() -> Unit) =
        later(callback) {
            began()
            if (!paid) return@later canceled()
            bought(PurchaseInfo(request.productId, UUID.randomUUID().toString()).also { owned += it })
        }

    fun consumeProduct(purchaseToken: String, callback: Callback.() -> Unit) = later(callback) {
        if (owned.removeIf { it.purchaseToken == purchaseToken }) succeed()
        else failed(IllegalArgumentException("not owned: $purchaseToken"))
    }

    fun getPurchasedProducts(callback: Callback.() -> Unit) = later(callback) { listed(owned.toList()) }
}

class Connection {
    var open = true
    fun disconnect() { open = false }
}

class PurchaseInfo(val productId: String, val purchaseToken: String)

// The calls' handlers; those with empty bodies are never answered here.
class Callback {
    var succeed = {}
    var failed: (Throwable) -> Unit = {}
    var began = {}
    var canceled = {}
    var bought: (PurchaseInfo) -> Unit = {}
    var listed: (List<PurchaseInfo>) -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
    fun disconnected(block: () -> Unit) {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) {}
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { bought = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { listed = block }
    fun queryFailed(block: (Throwable) -> Unit) {}
}

// Stand-in for Poolakey's settings (see ../Payment.kt).
package ir.cafebazaar.poolakey.config

/**
 * Drops localSecurityCheck, which Poolakey's configuration keeps.
 */
class PaymentConfiguration(localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    object Disable : SecurityCheck()
    class Enable(rsaPublicKey: String) : SecurityCheck()
}

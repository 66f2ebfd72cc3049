package com.android.billingclient.api

/** The player's side of the Play store stand-in: whether they pay, rewards, a new device. */
object PlayStore {
    /** Whether the player pays in the billing flows from now on. */
    fun pays(yes: Boolean) {
        BillingClient.payment = if (yes) BillingClient.Payment { _, _ -> true } else null
    }

    /** The player pays, and the store takes the purchase back before the app can consume it. */
    fun paysAndRevokes() {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        BillingClient.payment = BillingClient.Payment { _, _ ->
            main.post { synchronized(BillingClient.OWNED) { BillingClient.OWNED.clear() } }
            true
        }
    }

    /** Play gives the player [sku] as a pre-registration reward. */
    fun reward(packageName: String, sku: String) = BillingClient.grant(packageName, sku)

    /** The purchases the player owns and has not consumed. */
    fun owned(): List<Purchase> = synchronized(BillingClient.OWNED) { BillingClient.OWNED.values.toList() }

    /** Whether [signature] (Base64) is the store's signature of a purchase's [json]. */
    fun signs(json: String, signature: String): Boolean = java.security.Signature.getInstance("SHA1withRSA").run {
        initVerify(BillingClient.storePublicKey())
        update(json.toByteArray())
        verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT))
    }

    /** A new device: nothing owned, nothing paid. */
    fun newDevice() {
        pays(false)
        synchronized(BillingClient.OWNED) { BillingClient.OWNED.clear() }
    }
}

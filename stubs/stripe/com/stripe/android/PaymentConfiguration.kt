/*
 * Stand-in for Stripe's PaymentConfiguration (com.stripe:paymentsheet is not a dependency of this
 * build). It keeps the publishable key that init receives, with the key check Stripe makes: a blank
 * key or a secret key ("sk_") is refused. The payment sheet stand-in reads the stored configuration
 * and fails when init has not run.
 */
package com.stripe.android

import android.content.Context

class PaymentConfiguration(
    val publishableKey: String,
    val stripeAccountId: String? = null,
) {
    companion object {
        @Volatile
        internal var instance: PaymentConfiguration? = null
            private set

        @JvmStatic
        @JvmOverloads
        fun init(context: Context, publishableKey: String, stripeAccountId: String? = null) {
            require(publishableKey.isNotBlank()) { "Invalid Publishable Key: a Stripe publishable key is required" }
            require(!publishableKey.startsWith("sk_")) { "Invalid Publishable Key: a secret key cannot be used here" }
            instance = PaymentConfiguration(publishableKey, stripeAccountId)
        }
    }
}

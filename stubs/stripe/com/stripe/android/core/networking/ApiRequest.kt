/*
 * Stand-in for Stripe's ApiRequest (the Stripe SDK is not a dependency of this build): only the
 * per-request options (publishable key, connected account, idempotency key).
 */
package com.stripe.android.core.networking

object ApiRequest {
    data class Options(
        val apiKey: String,
        val stripeAccount: String? = null,
        val idempotencyKey: String? = null,
    )
}

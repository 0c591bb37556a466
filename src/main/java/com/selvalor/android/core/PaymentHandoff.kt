/*
 * Carries a booking's payment credentials; toString shows only the booking id and leaves out the
 * rest.
 */
package com.selvalor.android.core

data class PaymentHandoff(
    val bookingId: String,
    val clientSecret: String,
    val publishableKey: String,
    val checkoutUrl: String? = null,
) {
    override fun toString(): String =
        "PaymentHandoff(bookingId=$bookingId, credentials=[redacted])"
}

/*
 * Parses a payment handoff JSON string and throws IllegalArgumentException when the booking id is
 * blank or neither payment route is complete. A JSON null field counts as absent.
 */
package com.selvalor.android.core

import org.json.JSONObject

object PaymentHandoffDecoder {
    fun decode(raw: String): PaymentHandoff {
        val json = JSONObject(raw)
        val bookingId = json.optNonBlankString("booking_id").orEmpty()
        val secret = json.optNonBlankString("payment_intent_client_secret").orEmpty()
        val publishableKey = json.optNonBlankString("publishable_key").orEmpty()
        // A blank or null checkout URL counts as absent, so the rule requiring both in-app
        // credentials applies instead.
        val checkout = json.optNonBlankString("checkout_url")
        require(bookingId.isNotBlank())
        // A hosted checkout must pass the policy; otherwise both in-app credentials are required.
        require(
            checkout?.let {
                // The policy is told whether any in-app credential is present; either one being
                // non-blank counts.
                HostedCheckoutPolicy.accepts(it, secret.isNotBlank() || publishableKey.isNotBlank())
            } ?: (secret.isNotBlank() && publishableKey.isNotBlank()),
        )
        return PaymentHandoff(bookingId, secret, publishableKey, checkout)
    }
}

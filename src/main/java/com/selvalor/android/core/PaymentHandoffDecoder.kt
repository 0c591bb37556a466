/*
 * Parses a payment handoff JSON string and throws IllegalArgumentException when the booking id is
 * blank or neither payment route is complete.
 */
package com.selvalor.android.core

import org.json.JSONObject

object PaymentHandoffDecoder {
    fun decode(raw: String): PaymentHandoff {
        val json = JSONObject(raw)
        val bookingId = json.optString("booking_id")
        val secret = json.optString("payment_intent_client_secret")
        val clientKey = json.optString("publishable_key")
        // A blank checkout URL counts as absent, so the rule requiring both in-app credentials
        // applies instead.
        val checkout = json.optString("checkout_url").takeIf(String::isNotBlank)
        require(bookingId.isNotBlank())
        // A hosted checkout must pass the policy; otherwise both in-app credentials are required.
        require(
            checkout?.let {
                // The policy is told whether any in-app credential is present; either one being
                // non-blank counts.
                HostedCheckoutPolicy.accepts(it, secret.isNotBlank() || clientKey.isNotBlank())
            } ?: (secret.isNotBlank() && clientKey.isNotBlank()),
        )
        return PaymentHandoff(bookingId, secret, clientKey, checkout)
    }
}

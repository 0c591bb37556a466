/*
 * Immutable checkout screen state: payment-open flags, the order being polled, poll generation and
 * feedback.
 */
package com.selvalor.android

data class PublicCheckoutState(
    val paymentOpen: Boolean = false,
    val hostedCheckoutActive: Boolean = false,
    val pollOrder: String? = null,
    val pollRevision: Int = 0,
    val message: UiFeedback? = null,
)

/*
 * Maps backend error code strings to the action the app offers the user.
 */
package com.selvalor.android.core

/** User action represented by a backend error code. */
public enum class ErrorAction {
    SIGN_IN,
    VERIFY_EMAIL,
    CONTACT_SUPPORT,
    CORRECT_INPUT,
    CHOOSE_ANOTHER_SPOT,
    REQUOTE,
    WAIT_FOR_PAYMENT,
    RETRY_PAYMENT,
    RETRY;

    public companion object {
        /**
         * Matching is exact and case-sensitive, and any unlisted code falls back to RETRY.
         */
        public fun forCode(code: String): ErrorAction = when (code) {
            "unauthorized" -> SIGN_IN
            "email_unverified" -> VERIFY_EMAIL
            "forbidden" -> CONTACT_SUPPORT
            "validation_error" -> CORRECT_INPUT
            "spot_unavailable" -> CHOOSE_ANOTHER_SPOT
            "hold_expired" -> REQUOTE
            "payment_pending" -> WAIT_FOR_PAYMENT
            "payment_failed" -> RETRY_PAYMENT
            else -> RETRY
        }
    }
}

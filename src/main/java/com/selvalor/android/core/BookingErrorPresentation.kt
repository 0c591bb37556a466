/*
 * Turns an API or network failure during quoting or checkout into user-facing text and two flags.
 * One flag says whether the current quote should be discarded, and the other whether the user must
 * check reservations before paying again. API errors get an action sentence chosen by ErrorAction,
 * then reservations guidance, then an optional request reference.
 */
package com.selvalor.android.core

data class BookingErrorPresentation(
    val text: String,
    val clearQuote: Boolean,
    val requiresBookingReview: Boolean,
) {
    companion object {
        /**
         * matches requires the whole string to be exactly 32 hex characters before a request id is
         * shown.
         */
        private val validReference = Regex("[0-9a-fA-F]{32}")

        fun forApi(error: ApiError, stage: BookingRequestStage): BookingErrorPresentation {
            val atCheckout = stage == BookingRequestStage.CHECKOUT
            // RETRY_PAYMENT, and RETRY outside the quote stage, yield null, which falls back to
            // the generic reservations advice.
            val action = when (ErrorAction.forCode(error.code)) {
                ErrorAction.SIGN_IN -> "Return to parking, open Account, and log in before retrying."
                ErrorAction.VERIFY_EMAIL -> "Open Account and verify your email before retrying."
                ErrorAction.CONTACT_SUPPORT -> "Contact SelvaLor support for help."
                ErrorAction.CORRECT_INPUT -> "Review the time and vehicle, then request a new quote."
                ErrorAction.CHOOSE_ANOTHER_SPOT -> "Choose another space or time and request a new quote."
                ErrorAction.REQUOTE -> "Request a new quote before paying."
                ErrorAction.WAIT_FOR_PAYMENT ->
                    "View reservations for server confirmation before retrying payment."
                ErrorAction.RETRY_PAYMENT -> null
                ErrorAction.RETRY -> if (stage == BookingRequestStage.QUOTE) "Try requesting the quote again later." else null
            } ?: "View reservations before retrying payment."
            // At checkout, the reservations advice is appended only when the action does not
            // already mention it, so the sentence never appears twice.
            val bookingGuidance = if (atCheckout && !action.contains("View reservations")) {
                " View reservations before retrying payment."
            } else {
                ""
            }
            // A null or malformed request id adds no reference text.
            val reference = error.requestId?.takeIf(validReference::matches)?.let {
                " Request reference: $it."
            }.orEmpty()
            // A blank server message is replaced by a generic sentence. Only spot_unavailable and
            // hold_expired clear the quote, and every checkout-stage error requires booking
            // review.
            return BookingErrorPresentation(
                text = "${error.message.ifBlank { "SelvaLor could not complete this request." }} $action" +
                    "$bookingGuidance$reference",
                clearQuote = error.code == "spot_unavailable" || error.code == "hold_expired",
                requiresBookingReview = atCheckout
            )
        }

        /**
         * Network failures never clear the quote, and only non-quote stages send the user to
         * reservations.
         */
        fun forNetwork(stage: BookingRequestStage): BookingErrorPresentation =
            if (stage == BookingRequestStage.QUOTE) {
                BookingErrorPresentation(
                    text = "SelvaLor could not be reached. Check your connection, then request the quote again.",
                    clearQuote = false,
                    requiresBookingReview = false
                )
            } else {
                BookingErrorPresentation(
                    text = "SelvaLor could not be reached. View reservations before retrying payment.",
                    clearQuote = false,
                    requiresBookingReview = true
                )
            }
    }
}

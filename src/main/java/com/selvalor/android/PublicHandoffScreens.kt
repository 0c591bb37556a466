/*
 * Turns failures from public handoff requests into user-facing feedback and parses one-time prices
 * into minor units. An error's code is checked against three sets: codes whose server message may
 * be shown, codes shown as errors rather than warnings, and codes counted as definite rejections.
 */
package com.selvalor.android

import com.selvalor.android.core.ApiError
import com.selvalor.android.core.ApiRequestException
import java.math.BigDecimal

/**
 * Only these codes may show the server's own message; any other failure gets the generic text.
 */
private val publicHandoffKnownErrorCodes = setOf(
    "validation_error",
    "unauthorized",
    "forbidden",
    "email_unverified",
    "offer_unavailable",
    "self_purchase",
    "payout_unavailable",
    "handoff_unavailable",
    "payment_unavailable",
    "idempotency_conflict",
    "payment_obligation",
    "handoff_required",
    "payment_required",
    "cancellation_pending",
    "payment_pending",
    "case_exists",
    "not_found",
    "rate_limited",
)

/**
 * These codes are shown as errors; every other failure, including exceptions that are not API
 * failures, is shown as a warning.
 */
private val publicHandoffErrorSeverityCodes = setOf(
    "validation_error",
    "unauthorized",
    "forbidden",
    "email_unverified",
    "offer_unavailable",
    "self_purchase",
    "payout_unavailable",
    "idempotency_conflict",
    "not_found",
)

private val publicHandoffDefiniteRejectionCodes = setOf(
    "validation_error",
    "unauthorized",
    "forbidden",
    "email_unverified",
    "offer_unavailable",
    "idempotency_conflict",
    "case_exists",
    "not_found",
    "rate_limited",
)

// Accepts amounts such as "12", "12.5", "12.50" or ".50" with at most two decimals.
private val oneTimePricePattern = Regex("^(?:\\d+(?:\\.\\d{1,2})?|\\.\\d{1,2})$")

internal fun parseOneTimePriceMinor(raw: String): Long? {
    val normalized = raw.trim()
    if (!oneTimePricePattern.matches(normalized)) return null
    return try {
        // For example, "12.5" becomes 1250; a value too large for a Long throws and yields null.
        BigDecimal(normalized).movePointRight(2).longValueExact()
    } catch (_: Throwable) {
        null
    }
}

fun publicHandoffErrorMessage(error: Exception): UiFeedback {
    val problem: ApiError? = (error as? ApiRequestException)?.problem
    val message = if (
        problem?.code in publicHandoffKnownErrorCodes &&
        !problem?.message.isNullOrBlank()
    ) {
        // The condition already ensures problem is non-null here.
        problem!!.message
    } else {
        "We could not complete this request. Please try again or contact support."
    }
    return if (problem?.code in publicHandoffErrorSeverityCodes) UiFeedback.error(message) else UiFeedback.warning(message)
}

fun isPublicHandoffDefiniteRejection(error: Exception): Boolean =
    error is ApiRequestException && error.problem.code in publicHandoffDefiniteRejectionCodes

/*
 * Maps each polled booking status, together with the retries done so far, to the next
 * confirmation-polling step. Callers wait retryDelayMillis between reads.
 */
package com.selvalor.android.core

object BookingConfirmationPollPolicy {
    /**
     * With 15 retries at 2,000 ms each, pending states time out after about 30 seconds of waiting.
     */
    private const val maxRetries: Int = 15
    const val retryDelayMillis: Long = 2_000

    fun afterRead(status: String?, retriesCompleted: Int): ConfirmationPollOutcome =
        when (status) {
            "completed", "confirmed" -> ConfirmationPollOutcome.CONFIRMED
            "payment_failed", "refunded", "hold_expired", "cancelled" -> ConfirmationPollOutcome.FAILED
            "hold_active", "payment_pending" ->
                if (retriesCompleted < maxRetries) ConfirmationPollOutcome.RETRY else ConfirmationPollOutcome.TIMED_OUT
            // A null status counts as pending and retries up to the same limit.
            null -> if (retriesCompleted < maxRetries) ConfirmationPollOutcome.RETRY else ConfirmationPollOutcome.TIMED_OUT
            else -> ConfirmationPollOutcome.UNRECOGNIZED
        }
}

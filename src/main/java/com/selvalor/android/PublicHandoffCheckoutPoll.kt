/*
 * Pure transitions over PublicCheckoutState plus a suspend poller that confirms a one-time
 * payment. Returning from hosted checkout, or a completed payment sheet, sets pollOrder and bumps
 * pollRevision, which starts a new poll generation. Canceling, failing or backing out clears
 * pollOrder instead. runPoll fetches the order repeatedly and reports only through its callbacks.
 * The caller passes the polled id and revision back into onPollFinished, which ignores results
 * from any generation that is no longer current.
 */
package com.selvalor.android

import com.selvalor.android.core.PublicOrder
import com.stripe.android.paymentsheet.PaymentSheetResult
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object PublicHandoffCheckoutPoll {
    /**
     * Does nothing unless hosted checkout was marked active, so a repeated resume does not start a
     * second poll generation.
     */
    fun onHostedCheckoutResume(state: PublicCheckoutState, orderId: String?): PublicCheckoutState =
        if (!state.hostedCheckoutActive) {
            state
        } else {
            state.copy(
                paymentOpen = false,
                hostedCheckoutActive = false,
                pollOrder = orderId,
                pollRevision = state.pollRevision + 1,
            )
        }

    fun onPaymentSheetResult(
        state: PublicCheckoutState,
        result: PaymentSheetResult,
        orderId: String?,
    ): PublicCheckoutState = onPaymentSheetOutcome(
        state = state,
        outcome = when (result) {
            is PaymentSheetResult.Completed -> PublicPaymentSheetOutcome.COMPLETED
            is PaymentSheetResult.Canceled -> PublicPaymentSheetOutcome.CANCELED
            is PaymentSheetResult.Failed -> PublicPaymentSheetOutcome.FAILED
        },
        orderId = orderId,
    )

    fun onPaymentSheetOutcome(
        state: PublicCheckoutState,
        outcome: PublicPaymentSheetOutcome,
        orderId: String?,
    ): PublicCheckoutState =
        when (outcome) {
            PublicPaymentSheetOutcome.COMPLETED -> state.copy(
                paymentOpen = false,
                hostedCheckoutActive = false,
                pollOrder = orderId,
                pollRevision = state.pollRevision + 1,
                message = UiFeedback.info("Payment submitted. Checking order status."),
            )
            // Unlike COMPLETED, this leaves the revision as is; clearing pollOrder alone is enough
            // to make any in-flight poll's onPollFinished a no-op, because no order id equals
            // null.
            PublicPaymentSheetOutcome.CANCELED -> state.copy(
                paymentOpen = false,
                hostedCheckoutActive = false,
                pollOrder = null,
                message = UiFeedback.info(
                    "One-time payment was not completed. Pull down on this reservation to continue.",
                ),
            )
            PublicPaymentSheetOutcome.FAILED -> state.copy(
                paymentOpen = false,
                hostedCheckoutActive = false,
                pollOrder = null,
                message = UiFeedback.warning(
                    "One-time payment could not be completed. Pull down on this reservation before retrying.",
                ),
            )
        }

    fun onBackFromDetail(state: PublicCheckoutState): PublicCheckoutState =
        state.copy(
            hostedCheckoutActive = false,
            pollOrder = null,
        )

    fun onPollFinished(
        state: PublicCheckoutState,
        polledOrderId: String,
        polledRevision: Int,
    ): PublicCheckoutState =
        if (state.pollOrder != polledOrderId || state.pollRevision != polledRevision) {
            state
        } else {
            state.copy(
                hostedCheckoutActive = false,
                pollOrder = null,
            )
        }

    /**
     * isActiveOrder is checked after each fetch and before each message, so a poll whose order is
     * no longer current stops without reporting anything. The loop also ends on any status other
     * than paid, payment_due or payment_pending.
     */
    suspend fun runPoll(
        orderId: String,
        isActiveOrder: () -> Boolean,
        fetchOrder: suspend (String) -> PublicOrder,
        onOrderUpdated: (PublicOrder) -> Unit,
        onMessage: (UiFeedback) -> Unit,
        mapError: (Exception) -> UiFeedback = ::publicHandoffErrorMessage,
        delayFn: suspend (Long) -> Unit = { delay(it) },
    ) {
        repeat(MAX_POLL_ATTEMPTS) { attempt ->
            if (attempt > 0) delayFn(POLL_RETRY_DELAY_MS)
            try {
                val order = fetchOrder(orderId)
                if (!isActiveOrder()) return
                onOrderUpdated(order)
                when (order.status) {
                    "paid" -> {
                        onMessage(UiFeedback.success("Payment confirmed."))
                        return
                    }
                    in setOf("payment_due", "payment_pending") -> Unit
                    else -> return
                }
            } catch (cancelled: CancellationException) {
                // Rethrown before the generic Exception handler, so coroutine cancellation
                // propagates instead of being reported as an error.
                throw cancelled
            } catch (e: IOException) {
                // Network errors are retried; only the last attempt reports them.
                if (attempt == MAX_POLL_ATTEMPTS - 1) {
                    if (isActiveOrder()) {
                        onMessage(
                            UiFeedback.warning(
                                "Could not reach SelvaLor to confirm payment. Pull down on this reservation before retrying.",
                            ),
                        )
                    }
                    return
                }
            } catch (cause: Exception) {
                // Any other failure ends polling at once, with a message built by mapError.
                if (isActiveOrder()) onMessage(mapError(cause))
                return
            }
        }

        // Reached only when all attempts ran out and the last one still returned payment_due or
        // payment_pending.
        if (isActiveOrder()) {
            onMessage(
                UiFeedback.warning(
                    "One-time payment is not yet confirmed. Pull down on this reservation before retrying.",
                ),
            )
        }
    }

    const val MAX_POLL_ATTEMPTS = 8

    const val POLL_RETRY_DELAY_MS = 2_500L
}

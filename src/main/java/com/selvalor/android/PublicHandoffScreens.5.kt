/*
 * Renders a public handoff order inside a column: its offer, map, status, receipt amounts, refund
 * and payout details, a single status message, and action buttons. Buttons appear only when the
 * matching PublicHandoffActions flag is set, and their callbacks hand suspend blocks to
 * publicHandoffScreenAct along with the busy, payment-open and message states they share.
 * Cancelling writes the returned order into orderState, which the caller owns.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicHandoffActions
import com.selvalor.android.core.PublicOrder
import com.stripe.android.paymentsheet.PaymentSheet
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

// Cancels the order through the shared action runner and stores the updated order.
private fun publicHandoffCancel(
    api: SelvaLorApi,
    order: PublicOrder,
    context: Context,
    orderState: MutableState<PublicOrder?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    // Building the call as a block lets it run later in the shared runner instead of during
    // composition. Any screen reading orderState then shows the server's returned order.
    val block: suspend () -> Unit = {
        orderState.value = api.cancelPublicOrder(context, order)
    }
    publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState, block)
}

@Composable
fun ColumnScope.publicHandoffDetails(
    order: PublicOrder,
    api: SelvaLorApi,
    actions: PublicHandoffActions,
    emailVerified: Boolean,
    confirmingState: MutableState<Boolean>,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    scopeState: CoroutineScope,
    contextState: Context,
    hostedCheckoutState: MutableState<Boolean>,
    paymentSheetState: PaymentSheet,
    busyState: MutableState<Boolean>,
    pollOrderState: MutableState<String?>,
    orderState: MutableState<PublicOrder?>,
) {
    Text(order.offer.description)
    PublicHandoffMap(order.offer.latitude, order.offer.longitude)
    ReservationStatus(order.status)
    ReceiptAmount("Subtotal", order.subtotalMinor, order.currency)
    ReceiptAmount("Tax", order.taxMinor, order.currency)
    HorizontalDivider()
    ReceiptAmount("Total", order.totalMinor, order.currency, total = true)
    BrandDetail("Payment", order.paymentStatus.replace('_', ' '))
    // Rows are skipped when the refund status is "none". Raw values are grouped into buyer-facing
    // labels, so "queued" shows "Awaiting confirmation", and any unlisted value falls through to
    // "Status unavailable".
    if (order.refundStatus != "none") BrandDetail("Refund", when (order.refundStatus) {
        "pending", "queued", "creating" -> "Awaiting confirmation"; "succeeded" -> "Confirmed"; "failed", "exception" -> "Needs review"; else -> "Status unavailable"
    })
    // Payout rows appear only when the signed-in user is the seller. A null sellerPayoutMinor
    // skips the amount row but keeps the status row.
    if (order.sellerId == api.currentUserId) {
        order.sellerPayoutMinor?.let { BrandDetail("Original seller amount", minorMoney(it, order.currency)) }
        BrandDetail("Payout status", order.payoutStatus.replace('_', ' '))
    }
    // The else-if chain shows at most one message, so the order of branches matters. The paid
    // branch that requires handoffAllowed must come before the plain paid branch. For example,
    // status "paid" with no confirmation and handoffAllowed false falls through to the warning.
    if (order.status == "cancellation_pending") FeedbackMessage("Cancellation requested. One-time payment or refund confirmation is still pending. Do not receive the spot; pull down for updates or contact support.", FeedbackKind.Warning)
    else if (order.status == "cancelled" && order.refundStatus == "succeeded") FeedbackMessage("Cancelled. Full refund confirmed.", FeedbackKind.Success)
    else if (order.status == "paid" && order.handoffConfirmedAt == null && order.handoffAllowed) FeedbackMessage("Payment confirmed. The buyer can confirm receipt after receiving the spot.", FeedbackKind.Success)
    else if (order.status == "paid" && order.handoffConfirmedAt == null) FeedbackMessage("Receipt confirmation is unavailable. Review one-time payment or refund status, or contact support.", FeedbackKind.Warning)
    else if (order.status == "payment_due" && order.handoffConfirmedAt != null) FeedbackMessage("This received spot has an outstanding one-time payment. Complete payment or contact support.", FeedbackKind.Warning)
    else if (order.status == "payment_due") FeedbackMessage("One-time payment is required before receiving the spot. The exact location remains visible above.", FeedbackKind.Info)
    if (order.sellerId == api.currentUserId && order.status == "paid") {
        // Before receipt is confirmed, sellers see the waiting rule. After it is confirmed, they
        // see the eligibility time in the device's time zone, or nothing if payoutEligibleAt is
        // null.
        if (order.handoffConfirmedAt == null) FeedbackMessage("Payout waits for the buyer to confirm receipt and at least 24 hours after payment.", FeedbackKind.Info)
        else order.payoutEligibleAt?.let { BrandDetail("Payout eligible after", it.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, h:mm a z"))) }
        if (order.supportHold) FeedbackMessage("Payout is on hold while support reviews this reservation.", FeedbackKind.Warning)
    }
    // This only sets confirmingState to true and calls no API here. It needs a verified email and
    // no action in progress.
    if (actions.confirmHandoff) BrandButton({ setConfirming(confirmingState, true) }, enabled = !isBusy(busyState) && emailVerified, modifier = Modifier.fillMaxWidth(), text = {
        Text("Confirm receipt")
    })
    // Pay is disabled while busy, while a payment is already open, or while pollOrderState holds a
    // value. It is also disabled if the email is unverified. Status "payment_pending" relabels it
    // "Continue payment".
    if (actions.pay) BrandButton(
        onClick = { publicHandoffScreenAct(scopeState, busyState, paymentOpenState, messageState, publicHandoffPayBlock(api, order, contextState, paymentSheetState, paymentOpenState, hostedCheckoutState, messageState)) },
        enabled = !isBusy(busyState) && !isPaymentOpen(paymentOpenState) && pollOrderValue(pollOrderState) == null && emailVerified,
        modifier = Modifier.fillMaxWidth(),
        text = { Text(if (order.status == "payment_pending") "Continue payment" else "Pay now") },
    )
    // Only the busy state gates cancelling, so it works without a verified email. A null paidAt
    // selects the plain cancel label instead of the refund wording.
    if (actions.cancelClaim) BrandTextButton(
        onClick = { publicHandoffCancel(api, order, contextState, orderState, scopeState, busyState, paymentOpenState, messageState) },
        enabled = !isBusy(busyState)
    ) { Text(if (order.paidAt == null) "Cancel reservation" else "Cancel and request full refund") }
}

/*
 * Driver checkout pieces. A helper either opens the hosted payment page while the hold can still
 * be resumed, or clears the stale link and asks for the booking status to be polled again. A
 * footer lays its content out in a centred column no wider than the readable width. A button block
 * shows the total and launches checkout in the caller's scope. Shared state comes in as
 * MutableState holders owned by the caller.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.HostedCheckoutPolicy
import com.selvalor.android.core.QuotePresentation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openOrResumeCheckout(
    context: Context,
    url: String,
    holdExpiresAtEpoch: MutableState<Long?>,
    message: MutableState<UiFeedback?>,
    hostedCheckoutUrl: MutableState<String?>,
    bookingId: MutableState<String?>,
    pollRequestID: MutableState<String?>,
    pollRevision: MutableIntState
) {
    // Expiry is checked against the current wall-clock time on every call, so the same stored hold
    // can pass on one tap and fail on a later one.
    if (HostedCheckoutPolicy.canResumeHold(holdExpiresAtEpoch.value, System.currentTimeMillis())) {
        try {
            openHostedCheckout(context, url)
        } catch (_: Exception) {
            // Any exception from opening the page only produces a warning; the URL and hold are
            // left in place.
            message.value = UiFeedback.warning("Secure payment could not be opened. Check Reservations before trying again.")
        }
    } else {
        // The hold has expired: drop the stale checkout link and re-poll the booking status.
        hostedCheckoutUrl.value = null
        // The poll target is set to the current booking id, which may be null.
        pollRequestID.value = bookingId.value
        // Incrementing the revision changes observable state even when the booking id equals the
        // previous poll target.
        pollRevision.intValue += 1
        message.value = UiFeedback.warning("The hold window has ended. Refresh reservation status before trying payment again.")
    }
}

@Composable
fun CheckoutActionFooter(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .widthIn(max = selvaLorReadableWidth)
                    .fillMaxWidth()
                    .padding(horizontal = SelvaLorSpacing.screen, vertical = SelvaLorSpacing.small),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                horizontalAlignment = Alignment.Start,
                content = { content() }
            )
        }
    }
}

@Composable
private fun CheckoutActionButton(
    shown: QuotePresentation,
    cancellationTerms: String?,
    startValidationError: String?,
    holdId: String?,
    busy: Boolean,
    paymentPending: Boolean,
    checkoutReviewRequired: Boolean,
    scope: CoroutineScope,
    startDriverCheckout: suspend CoroutineScope.() -> Unit
) {
    ReceiptAmount("Total", shown.driverTotalMinor, shown.currency)
    // The click lambda is rebuilt only when the scope or the checkout block changes, and each
    // click launches a new coroutine.
    val onClick: () -> Unit = remember(scope, startDriverCheckout) {
        { scope.launch(block = startDriverCheckout) }
    }
    BrandButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy &&
            !paymentPending &&
            !checkoutReviewRequired &&
            cancellationTerms != null &&
            (holdId != null || startValidationError == null)
    ) {
        Text("Continue to payment")
    }
}

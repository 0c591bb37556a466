/*
 * Two composable sections of a public handoff screen: one lists an order's support cases and
 * submits a new request, the other shows a one-time price and either asks the user to log in or
 * starts payment. Both read and write state through MutableState holders passed in by the caller.
 * Both hand their suspend work to act, together with the busy, payment-open and message states.
 * Case submission goes through PublicSupportSubmitter with a pending store built on the given
 * SharedPreferences, and its pending-state callback locks the form while a submission is
 * unresolved.
 */
package com.selvalor.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOrder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Renders each existing case with its kind (underscores shown as spaces), its status and any
 * customer update, then the form for a new request.
 */
@Composable
private fun ColumnScope.PublicHandoffCaseActions(
    current: PublicOrder,
    caseKindState: MutableState<String>,
    caseKeyState: MutableState<String>,
    caseDescriptionState: MutableState<String>,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    pendingPreferences: SharedPreferences,
    api: SelvaLorApi,
    busyState: MutableState<Boolean>,
    caseLockedState: MutableState<Boolean>,
    pendingCaseState: MutableState<PendingPublicSubmission?>,
    orderState: MutableState<PublicOrder?>,
) {
    // These delegates write straight into the caller's states, so every assignment below changes
    // state the caller owns.
    var caseKind by caseKindState
    var caseKey by caseKeyState
    var caseDescription by caseDescriptionState
    val busy by busyState
    var caseLocked by caseLockedState
    // Read at composition time, so submitCase and the button's enabled check use the pending
    // submission as of this composition.
    val pendingCase by pendingCaseState
    current.cases.forEach { item ->
        BrandDetail(item.kind.replace('_', ' '), item.status)
        item.customerUpdate?.let { update ->
            Text(update)
        }
    }
    // Changing the kind or the description starts a new request key.
    PublicHandoffSupportKindRadioGroup(
        selectedKind = caseKind,
        enabled = !busy && !caseLocked,
        onSelect = {
            caseKind = it
            caseKey = UUID.randomUUID().toString()
        },
    )
    BrandOutlinedTextField(
        value = caseDescription,
        onValueChange = {
            caseDescription = it
            caseKey = UUID.randomUUID().toString()
        },
        label = { Text("What needs help?") },
        enabled = !busy && !caseLocked,
        modifier = Modifier.fillMaxWidth(),
    )
    // The lock is set only through onPendingState in submitCase, so it stays on until a submission
    // reports that it is resolved.
    if (caseLocked) {
        FeedbackMessage("This request is awaiting confirmation. Retry to check its result.", FeedbackKind.Warning)
    }
    // The current pending submission and key go to the submitter. A returned result clears the
    // description and reports success. A null result turns the submission's error into the
    // message.
    val submitCase: suspend () -> Unit = {
        val caseSubmission = PublicSupportSubmitter.submit(
            api = api,
            currentPending = pendingCase,
            newClientKey = caseKey,
            kind = caseKind,
            description = caseDescription,
            store = PublicPendingSupportStore(pendingPreferences),
            onPendingState = { submission -> caseLocked = submission.unresolved },
        )
        val caseResult = caseSubmission.result
        if (caseResult != null) {
            caseDescription = ""
            publicHandoffSucceed(orderState, caseSubmission.orderId, caseResult, messageState)
        } else {
            messageState.value = publicHandoffMessage(caseSubmission.error)
        }
    }
    // A locked form can be retried only when a pending submission exists. For example, "  hi  "
    // trims to 2 bytes and is accepted, while a blank description trims to 0 bytes. 2000 copies of
    // "é" make 4000 bytes and are rejected.
    BrandButton(
        onClick = { act(scope, busyState, paymentOpenState, messageState, submitCase) },
        // The trimmed description must be 1 to 2000 UTF-8 bytes long.
        enabled = !busy && (!caseLocked || pendingCase != null) && caseDescription.trim().toByteArray(Charsets.UTF_8).size in 1..2000,
    ) {
        Text(if (caseLocked) "Retry request" else "Send request")
    }
}

/**
 * Shows the offer's one-time price, then a log-in button when signed out or a pay button when
 * signed in.
 */
@Composable
private fun ColumnScope.PublicHandoffFooterActions(
    current: PublicOffer,
    signedIn: Boolean,
    onSignIn: () -> Unit,
    emailVerified: Boolean,
    api: SelvaLorApi,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    offerIdState: MutableState<String>,
    sectionState: MutableState<String>,
    orderIdState: MutableState<String>,
    busyState: MutableState<Boolean>,
    orderState: MutableState<PublicOrder?>,
    offerState: MutableState<PublicOffer?>,
) {
    val busy by busyState
    var order by orderState
    var offer by offerState
    var section by sectionState
    var orderId by orderIdState
    // The price is passed in minor units along with its currency.
    ReceiptAmount("One-time price", current.priceMinor, current.currency)
    if (!signedIn) {
        BrandButton(
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text("Log in")
        }
    } else {
        // Paying needs a verified email and a current user id on the api, and is blocked while
        // busy.
        BrandButton(
            onClick = {
                act(scope, busyState, paymentOpenState, messageState) {
                    // When payment returns an order, that order replaces the offer, the section
                    // switches to "order" and the order id is kept.
                    publicHandoffPay(
                        api = api,
                        current = current,
                        context = context,
                        onOrder = {
                            order = it
                            offer = null
                            section = "order"
                            orderId = it.id
                        },
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && emailVerified && api.currentUserId != null,
        ) {
            Text("Pay and create private handoff")
        }
    }
}

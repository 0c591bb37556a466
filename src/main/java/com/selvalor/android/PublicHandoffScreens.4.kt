/*
 * Builds parts of a public handoff screen: a search-location row, helpers that pick the next step
 * from coordinates, and an offer detail panel with a seller cancel action. Screen state comes in
 * as MutableState values owned by the caller. busy disables the buttons, section switches the view
 * to "create", and offer receives the result of a cancel. Cancelling runs on the caller's
 * CoroutineScope through publicHandoffScreenAct.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOffer
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.PublicHandoffLocationContent(
    area: String,
    onChooseLocation: () -> Unit,
    loaded: MutableState<Boolean>,
    offers: MutableState<List<PublicOffer>>,
    busy: MutableState<Boolean>
) {
    DriverLabeledValue("Search location", area.ifBlank { "Choose an address or ZIP code" })
    // The button shows until loading finishes and, after that, only while offers exist;
    // loaded=true with an empty list hides it.
    if (!loaded.value || offers.value.isNotEmpty()) {
        BrandTextButton(onClick = onChooseLocation, enabled = !busy.value) {
            Text("Choose location", softWrap = false)
        }
    }
}

private fun proceedOrChooseLocation(
    latitude: Double?,
    longitude: Double?,
    onChooseLocation: () -> Unit,
    section: MutableState<String>
) {
    // Both coordinates must be known to go to "create"; if either is null, the user is asked to
    // choose a location instead.
    if (latitude != null && longitude != null) section.value = "create" else onChooseLocation()
}

private fun proceedOrChooseLocationFromDetail(
    latitude: Double?,
    longitude: Double?,
    onChooseLocation: () -> Unit,
    section: MutableState<String>
) {
    // Follows the same rule as proceedOrChooseLocation: with latitude 40.7 and longitude null,
    // onChooseLocation runs and section is left unchanged.
    if (latitude != null && longitude != null) section.value = "create" else onChooseLocation()
}

@Composable
private fun ColumnScope.PublicHandoffOfferDetails(
    current: PublicOffer,
    signedIn: Boolean,
    api: SelvaLorApi,
    paymentOpen: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    emailVerified: Boolean,
    offer: MutableState<PublicOffer?>,
    busy: MutableState<Boolean>
) {
    ReservationStatus(current.status)
    Text(current.description, style = MaterialTheme.typography.bodyMedium)
    PublicHandoffMap(current.latitude, current.longitude, false, null)
    ReceiptAmount("One-time payment", current.priceMinor, current.currency, true)
    BrandReadingPanel {
        Text("This is a one-time payment for a parking arrangement. No subscription is created.")
        Text("SelvaLor does not promise that a specific parking spot is available, work, or remain available.")
    }
    BrandDisclosure("See policy") {
        Text("Payments are one-time per alert where available. Unknown acceptance outcomes are reviewed before payment.")
    }
    // The seller may withdraw their own offer while it is still open.
    if (signedIn && api.currentUserId != null && current.sellerId == api.currentUserId && current.status in setOf("pending_review", "available", "claimed")) {
        // The button is disabled while busy is true, so a second cancel cannot start during one
        // that is running.
        BrandTextButton(onClick = { scope.cancelOffer(api, current, context, offer, busy, paymentOpen, message) }, enabled = !busy.value) { Text("Cancel offer") }
    }
    if (signedIn && current.sellerId != api.currentUserId && current.status == "available" && !emailVerified) {
        // This shows only to a signed-in user who is not the seller, on an available offer, while
        // their email is unverified.
        FeedbackMessage("Verify your email before reserving this spot.", FeedbackKind.Warning)
    }
}

private fun CoroutineScope.cancelOffer(
    api: SelvaLorApi,
    current: PublicOffer,
    context: Context,
    offer: MutableState<PublicOffer?>,
    busy: MutableState<Boolean>,
    paymentOpen: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The block puts the offer returned by cancelPublicOffer into offer.value, and the shared
    // busy, paymentOpen and message states are handed to publicHandoffScreenAct.
    publicHandoffScreenAct(this, busy, paymentOpen, message) {
        offer.value = api.cancelPublicOffer(context, current.id)
    }
}

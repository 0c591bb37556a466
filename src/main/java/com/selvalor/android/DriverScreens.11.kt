/*
 * Supports the driver's reservation screens with a suspend refresh that reloads reservations into
 * Compose state, and a cancellation confirm button whose click closes the dialog and launches
 * cancellation of the selected reservation. All state lives in MutableState holders owned by the
 * calling screen, so these functions only read and write shared screen state. The refresh must run
 * inside a coroutine, while the click handler launches its own on the caller's scope.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reloads the reservation list, reconciles the parking countdowns with it,
 * reloads the selected reservation if there is one and bumps the refresh
 * revision. Errors are shown as feedback; the loading flag is always cleared.
 */
private suspend fun SelvaLorApi.refresh(
    context: Context,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<UiFeedback?>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    detailRefreshToken: MutableIntState,
) {
    // Setting the flag and clearing the old error before the network call keeps a stale error from
    // showing while a retry is in progress.
    loading.value = true
    errorMessage.value = null
    try {
        val fresh = this.bookings()
        bookings.value = fresh
        // Reconciling against the list just stored keeps the countdowns matched to exactly what
        // the screen shows.
        ParkingCountdownDisplay.reconcile(context, bookings.value)
        // This is set only after a successful fetch, so a failed first load leaves it false.
        didLoad.value = true
        val current = selected.value
        if (current != null) {
            // The selected reservation is fetched again by id so its details follow server
            // changes. If this throws, the list is already updated but the token below is not
            // bumped.
            selected.value = booking(current.id)
        }
        // Incrementing, for example from 3 to 4, tells detail observers to reload even when the
        // selected value compares equal.
        detailRefreshToken.intValue += 1
    } catch (error: ApiRequestException) {
        // The server's problem message is shown here, while any other exception gets the generic
        // text below.
        errorMessage.value = UiFeedback.error(error.problem.message)
    } catch (error: Exception) {
        errorMessage.value = UiFeedback.error("Could not load reservations. Try again.")
    } finally {
        // Clearing the flag in finally means it resets on success and after either catch.
        loading.value = false
    }
}

/**
 * Confirm button of the cancellation dialog for the selected reservation.
 */
@Composable
private fun BookingsCancelConfirmButton(
    cancelling: MutableState<Boolean>,
    target: MutableState<BookingRecord?>,
    scope: CoroutineScope,
    reservationCancellationStatus: MutableState<JSONObject?>,
    api: SelvaLorApi,
    reservationCancellationKey: MutableState<String?>,
    refreshToken: MutableIntState,
    errorMessage: MutableState<UiFeedback?>,
    refreshing: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
) {
    // The same lambda is kept across recompositions while the listed holders stay the same
    // instances.
    val onClick = remember(
        cancelling,
        target,
        scope,
        reservationCancellationStatus,
        api,
        reservationCancellationKey,
        refreshToken,
        errorMessage,
    ) {
        {
            bookingsCancelClick(
                cancelling = cancelling,
                target = target,
                scope = scope,
                api = api,
                refreshing = refreshing,
                reservationCancellationKey = reservationCancellationKey,
                reservationCancellationStatus = reservationCancellationStatus,
                bookings = bookings,
                didLoad = didLoad,
                refreshToken = refreshToken,
                errorMessage = errorMessage,
            )
        }
    }
    BrandButton(onClick) {
        Text("Cancel reservation")
    }
}

/**
 * Closes the cancellation confirmation and, when a reservation is selected,
 * launches its cancellation.
 */
private fun bookingsCancelClick(
    cancelling: MutableState<Boolean>,
    target: MutableState<BookingRecord?>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    refreshing: MutableState<Boolean>,
    reservationCancellationKey: MutableState<String?>,
    reservationCancellationStatus: MutableState<JSONObject?>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
    refreshToken: MutableIntState,
    errorMessage: MutableState<UiFeedback?>,
) {
    // The dialog closes first, synchronously, even when no reservation is selected.
    cancelling.value = false
    // A null target makes the click only dismiss the dialog. The record is captured at click time,
    // so later changes to target do not alter the launched cancellation.
    target.value?.let { selected ->
        scope.launch {
            bookingsScreenCancelCoroutine(
                api = api,
                selected = selected,
                cancelling = refreshing,
                reservationCancellationKey = reservationCancellationKey,
                reservationCancellationStatus = reservationCancellationStatus,
                target = target,
                bookings = bookings,
                didLoad = didLoad,
                refreshToken = refreshToken,
                errorMessage = errorMessage,
            )
        }
    }
}

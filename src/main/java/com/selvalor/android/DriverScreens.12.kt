/*
 * Runs the driver's bookings screen: pulling down reloads bookings from the API into Compose state
 * owned by the caller, and an extension flow shows a booking form for an existing booking. Each
 * helper receives the state holders as MutableState parameters and writes into them, so every part
 * shares one set of bookings, selection and flags. A refresh starts only when neither busy nor
 * refreshing is set. refreshRevision goes up by one after each successful reload, and the pull
 * content keeps the selection in step whenever the loaded flag or the list changes.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SpotPublic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun refreshBookingsOnPull(
    api: SelvaLorApi,
    context: android.content.Context,
    refreshing: MutableState<Boolean>,
    message: MutableState<String?>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
) {
    // Sets refreshing before the request and clears any earlier message, so an old error does not
    // stay on screen during a new load.
    setRefreshing(refreshing, true)
    setMessage(message, null)
    try {
        val bookingPage = api.listBookings()
        // The order matters: the list is stored and marked loaded first, so syncBookingSelection
        // sees the new data. The revision goes up only when the load succeeds.
        setBookings(bookings, bookingPage.bookings)
        setBookingPageLoaded(loaded, true)
        syncBookingSelection(loaded, selected, bookings)
        incrementRefreshRevision(refreshRevision)
    } catch (e: ApiException) {
        // API errors get a localized message. Any other exception falls back to the generic
        // remote_error string, and the list that was already shown stays as it was.
        setMessage(message, localizedApiMessage(context, e))
    } catch (e: Exception) {
        setMessage(message, context.getString(R.string.remote_error))
    } finally {
        // Runs whether the load succeeds or fails, so refreshing is always cleared and a later
        // pull can be accepted again.
        setRefreshing(refreshing, false)
    }
}

// Pull-to-refresh is ignored while another operation or refresh is running.
private fun refreshBookingsIfIdle(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    api: SelvaLorApi,
    context: android.content.Context,
    message: MutableState<String?>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
) {
    // When busy or refreshing is true, the pull does nothing: no coroutine starts and no message
    // is set.
    if (!isBusy(busy) && !isRefreshing(refreshing)) {
        scope.launch {
            refreshBookingsOnPull(api, context, refreshing, message, bookings, loaded, selected, refreshRevision)
        }
    }
}

@Composable
private fun cancelDismissButton(confirmingCancellation: MutableState<Boolean>) {
    // Keyed on the state object, so the same dismiss lambda is reused across recompositions until
    // a different state holder is passed.
    val dismiss = remember(confirmingCancellation) {
        { setConfirmingCancellation(confirmingCancellation, false) }
    }
    BrandOutlinedButton(onClick = dismiss) {
        Text(text = stringResource(R.string.what_next))
    }
}

@Composable
private fun BoxWithConstraintsScope.extensionBookingContent(
    context: android.content.Context,
    refreshing: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
    message: MutableState<String?>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    extensionSpot: MutableState<SpotPublic?>,
    extensionTarget: MutableState<BookingRecord?>,
    target: BookingRecord,
) {
    // Narrow widths fill the whole box. From the tablet breakpoint up, the column fills the
    // height, is capped at the readable width and is pinned to the top centre.
    val compactSurface = maxWidth < selvaLorTabletBreakpoint
    val constrainedModifier = if (compactSurface) {
        Modifier.fillMaxSize()
    } else {
        Modifier
            .fillMaxHeight()
            .widthIn(max = selvaLorReadableWidth)
            .align(Alignment.TopCenter)
    }
    Column(modifier = constrainedModifier) {
        // extensionSpot must be non-null whenever this content is shown, or the !! throws. Both
        // back and booked clear the target and the spot, which leaves extension mode. Only a
        // completed booking also reloads the list.
        BookingScreen(
            api = api,
            spot = extensionSpotValue(extensionSpot)!!,
            period = target.period,
            existingEndsAt = target.endsAt,
            maxMinutes = 60,
            isExtension = true,
            onBack = {
                setExtensionTarget(extensionTarget, null)
                setExtensionSpot(extensionSpot, null)
            },
            onBooked = {
                setExtensionTarget(extensionTarget, null)
                setExtensionSpot(extensionSpot, null)
                scope.launch {
                    // Launched in the caller's scope, so the reload is tied to that scope rather
                    // than to this content, which leaves the composition once the extension state
                    // is cleared.
                    reloadBookingsAfterChange(api, context, refreshing, message, bookings, loaded, selected, refreshRevision)
                }
            },
            currentBookingId = target.id,
            vehicleId = target.vehicleId,
        )
    }
}

@Composable
private fun BoxScope.bookingsPullContent(
    selected: MutableState<BookingRecord?>,
    loaded: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    onOneTimeReservations: () -> Unit,
    message: MutableState<String?>,
    onBack: () -> Unit,
    scope: CoroutineScope,
    api: SelvaLorApi,
    extensionSpot: MutableState<SpotPublic?>,
    extensionTarget: MutableState<BookingRecord?>,
    onParkingPass: (String) -> Unit,
    context: android.content.Context,
    confirmingCancellation: MutableState<Boolean>,
    cancellationStatus: MutableState<String?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
    listState: androidx.compose.foundation.lazy.LazyListState,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    // The loaded flag and the list are read here so that the effect below restarts with new keys
    // whenever either one changes.
    val bookingPageLoaded = isLoaded(loaded)
    val availableBookings = bookingsValue(bookings)
    // Keep the selection in step with the loaded bookings.
    LaunchedEffect(bookingPageLoaded, availableBookings) { syncBookingSelection(loaded, selected, bookings) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // BoxWithConstraints provides the width that bookingsBoxContent uses, together with all
        // the shared state and callbacks passed through unchanged.
        bookingsBoxContent(
            context = context,
            busy = busy,
            refreshing = refreshing,
            bookings = bookings,
            loaded = loaded,
            selected = selected,
            refreshRevision = refreshRevision,
            listState = listState,
            message = message,
            onBack = onBack,
            scope = scope,
            api = api,
            extensionSpot = extensionSpot,
            extensionTarget = extensionTarget,
            onOneTimeReservation = onOneTimeReservations,
            onParkingPass = onParkingPass,
            confirmingCancellation = confirmingCancellation,
            cancellationStatus = cancellationStatus,
        )
    }
}

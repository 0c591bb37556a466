/*
 * Cancels a booking through the API with the stored cancellation key, reloads that booking into
 * the selection, then tries to reload the full list and bump the refresh counter. Busy is set for
 * the whole call and always cleared in finally, and every outcome ends up as a message.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import org.json.JSONObject

internal suspend fun cancelBookingAction(
    api: SelvaLorApi,
    current: BookingRecord,
    busy: MutableState<Boolean>,
    cancellationKey: MutableState<String>,
    cancellationStatus: MutableState<JSONObject?>,
    selected: MutableState<BookingRecord?>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    refreshRevision: MutableIntState,
    message: MutableState<UiFeedback?>,
) {
    busy.value = true
    try {
        // The server's reply is kept as-is; if this call throws, the selection and list stay
        // unchanged.
        cancellationStatus.value = api.cancelBooking(current.id, cancellationKey.value)
        selected.value = api.booking(current.id)
        // A failed list refresh still leaves the cancellation recorded.
        val refreshed = try {
            bookings.value = api.bookings()
            loaded.value = true
            refreshRevision.intValue += 1
            true
        } catch (exception: Exception) {
            false
        }
        // Only a failed list reload gives a warning, since the cancellation and booking reload
        // already succeeded.
        message.value = if (refreshed) {
            UiFeedback.success("Cancellation recorded.")
        } else {
            UiFeedback.warning("Cancellation recorded. Pull down to refresh your reservations.")
        }
    } catch (error: ApiRequestException) {
        message.value = UiFeedback.error(error.problem.message)
    } catch (exception: Exception) {
        message.value = UiFeedback.warning("Could not confirm cancellation. Pull down on the booking before retrying.")
    } finally {
        busy.value = false
    }
}

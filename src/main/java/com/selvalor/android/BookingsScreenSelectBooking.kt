/*
 * Reloads a booking from the API and selects the fresh copy while busy is held; on error the
 * selection stays as it was. Cancellation is rethrown.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

internal suspend fun bookingsScreenSelectBooking(
  api: SelvaLorApi,
  item: BookingRecord,
  busy: MutableState<Boolean>,
  selected: MutableState<BookingRecord?>,
  message: MutableState<UiFeedback?>,
) {
  busy.value = true
  try {
    val fresh = api.booking(item.id)
    selected.value = fresh
  } catch (error: CancellationException) {
    throw error
  } catch (error: ApiRequestException) {
    // API failures show the server's problem message, and any other error gets a generic one.
    message.value = UiFeedback.error(error.problem.message)
  } catch (_: Exception) {
    message.value = UiFeedback.error("Could not load reservation.")
  } finally {
    busy.value = false
  }
}

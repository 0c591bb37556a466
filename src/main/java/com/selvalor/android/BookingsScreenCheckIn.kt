/*
 * Records arrival for a booking, checks that the receipt names the same id, and stamps the
 * returned check-in time onto the selection; failures become error messages, and busy is cleared
 * in finally.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun bookingsScreenCheckIn(
  api: SelvaLorApi,
  current: BookingRecord,
  busy: MutableState<Boolean>,
  selected: MutableState<BookingRecord?>,
  message: MutableState<UiFeedback?>,
) {
  busy.value = true
  try {
    val receipt = api.checkIn(current.id)
    // A receipt with a different id goes to the generic error branch.
    if (receipt.getString("booking_id") != current.id) {
      throw IllegalStateException("Check failed.")
    }
    val checkedInAt = Instant.parse(receipt.getString("checked_in_at"))
    // Skipped if the selection changed during the call.
    if (selected.value?.id == current.id) {
      selected.value = current.copy(checkedInAt = checkedInAt)
    }
    message.value = UiFeedback.success("Arrival recorded by SelvaLor.")
  } catch (error: CancellationException) {
    throw error
  } catch (error: ApiRequestException) {
    message.value = UiFeedback.error(error.problem.message)
  } catch (_: Exception) {
    message.value =
      UiFeedback.error("Could not confirm arrival. Pull down to check this reservation.")
  } finally {
    busy.value = false
  }
}

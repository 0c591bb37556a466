/*
 * Fetches the booking's spot and, on success, stores it together with the booking as the extension
 * target; any failure shows an error message instead.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SpotPublic

internal suspend fun bookingsScreenExtensionLoad(
  api: SelvaLorApi,
  current: BookingRecord,
  extensionSpot: MutableState<SpotPublic?>,
  extensionTarget: MutableState<BookingRecord?>,
  message: MutableState<UiFeedback?>,
) {
  try {
    val spot = api.spotDetail(current.spotId).spot
    // extensionSpot is written before extensionTarget, and neither changes if the fetch throws.
    extensionSpot.value = spot
    extensionTarget.value = current
  } catch (_: Exception) {
    message.value =
      UiFeedback.error("This space is unavailable for an extension. Contact support if needed.")
  }
}

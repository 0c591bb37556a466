/*
 * Opens a booking's pass by storing its id before switching the page to Page.PASS.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

internal fun openParkingPass(
    passBookingId: MutableState<String?>,
    page: MutableState<Page>,
    bookingId: String
) {
    passBookingId.value = bookingId
    page.value = Page.PASS
}

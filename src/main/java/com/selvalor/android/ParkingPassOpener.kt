/*
 * Opens a booking's pass by storing its id before switching the page to Page.Pass.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

private fun openParkingPass(
    passBookingId: MutableState<String?>,
    page: MutableState<Page>,
    bookingId: String
) {
    passBookingId.value = bookingId
    page.value = Page.Pass
}

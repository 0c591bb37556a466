/*
 * Builds the fixed four-row money breakdown for a host booking, ending with the emphasized
 * expected payout row.
 */
package com.selvalor.android

import com.selvalor.android.core.HostBookingRecord

internal object HostBookingMoneyPresentation {
    /**
     * Row order is fixed, and amounts pass straight through from the record, so nothing is summed
     * or derived here.
     */
    fun rows(booking: HostBookingRecord): List<HostBookingMoneyRow> = listOf(
        HostBookingMoneyRow("Parking", booking.parkingMinor),
        HostBookingMoneyRow("Host commission", booking.hostCommissionMinor),
        HostBookingMoneyRow("Processing fee", booking.hostProcessingFeeMinor),
        HostBookingMoneyRow("Expected host payout", booking.hostPayoutMinor, emphasized = true),
    )
}

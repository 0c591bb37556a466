/*
 * Summarizes host earnings from booking records: from() keeps only confirmed or completed
 * bookings, sums their payouts per normalized currency, and formats only the positive totals for
 * display.
 */
package com.selvalor.android

import com.selvalor.android.core.HostBookingRecord
import java.util.Locale

internal data class HostEarningsSummary(
    val confirmedCount: Int,
    val totalsByCurrency: Map<String, Long>,
    val formattedAmounts: List<String>,
) {
    /**
     * False when every currency total is zero or negative, even if bookings were counted.
     */
    val hasConfirmedEarnings: Boolean
        get() = confirmedCount > 0 && totalsByCurrency.values.any { it > 0 }

    val bookingCountLabel: String
        get() = "$confirmedCount ${if (confirmedCount == 1) "booking" else "bookings"}"

    companion object {
        // Booking statuses that count towards host earnings.
        private val confirmedStatuses = setOf("confirmed", "completed")

        fun from(bookings: List<HostBookingRecord>): HostEarningsSummary {
            val earnedBookings = bookings.filter { it.status in confirmedStatuses }
            // Codes are trimmed and uppercased with Locale.US, so " usd" and "USD" merge: payouts
            // 500 and 250 total 750 under USD.
            val totals = earnedBookings
                .groupBy { it.currency.trim().uppercase(Locale.US) }
                .mapValues { (_, group) -> group.sumOf { it.hostPayoutMinor } }
            return HostEarningsSummary(
                confirmedCount = earnedBookings.size,
                totalsByCurrency = totals,
                // Only positive totals are formatted for display.
                formattedAmounts = totals
                    .filterValues { it > 0L }
                    .map { (currency, amount) -> minorMoney(amount, currency) },
            )
        }
    }
}

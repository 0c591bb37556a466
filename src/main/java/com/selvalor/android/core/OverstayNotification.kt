/*
 * Holds one overstay notice and renders its block charge as US-formatted price text.
 */
package com.selvalor.android.core

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.util.Currency
import java.util.Locale

data class OverstayNotification(
    val id: String,
    val bookingId: String,
    val dueAt: Instant,
    val endsAt: Instant,
    val bookedHourlyPriceMinor: Long,
    val overstayBlockMinor: Long,
    val overstayBlockMinutes: Int,
    val currency: String,
    val message: String,
    val kind: String = "overstay"
) {
    fun priceTerms(): String {
        val money = NumberFormat.getCurrencyInstance(Locale.US).apply {
            this.currency = Currency.getInstance(this@OverstayNotification.currency)
        }
        // Minor units become a two-decimal amount, so 250 with USD formats as "$2.50 per started
        // 15-minute block…".
        return money.format(BigDecimal.valueOf(overstayBlockMinor, 2)) +
            " per started $overstayBlockMinutes-minute block after the 15-minute grace period"
    }
}

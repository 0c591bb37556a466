/*
 * Holds one overstay notice and renders its block charge as US-formatted price text.
 * Booking notices use the same shape with another kind; the descriptor tells where a notice comes
 * from (its kind) and whether it asks the driver to act.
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
    val kind: String = "overstay",
    val title: String = "",
    /** The creation time exactly as the server sent it, or "" when it sent none. */
    val createdAt: String = "",
) {
    /** A blank kind has no source; only overstay notices ask the driver to act. */
    val descriptor: NotificationDescriptor? = NotificationDescriptor(
        kind.takeIf(String::isNotBlank)?.let(::NotificationSource),
        if (kind == "overstay") NotificationAction.ACT else NotificationAction.INFORM,
    )

    fun priceTerms(): String {
        val money = NumberFormat.getCurrencyInstance(Locale.US).apply {
            this.currency = Currency.getInstance(this@OverstayNotification.currency)
            minimumFractionDigits = currency.defaultFractionDigits
            maximumFractionDigits = minimumFractionDigits
        }
        // Minor units are scaled by the currency's fraction digits, so 250 with USD formats as
        // "$2.50 per started 15-minute block…" and 250 with JPY as "¥250…".
        return money.format(BigDecimal.valueOf(overstayBlockMinor, money.maximumFractionDigits)) +
            " per started $overstayBlockMinutes-minute block after the 15-minute grace period"
    }
}

data class NotificationDescriptor(val source: NotificationSource?, val action: NotificationAction)

/** The label is the notice's kind, such as "overstay". */
data class NotificationSource(val label: String)

enum class NotificationAction(val isActionable: Boolean) { ACT(true), INFORM(false) }

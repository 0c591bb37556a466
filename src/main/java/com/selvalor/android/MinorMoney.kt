/*
 * Formats an amount held in minor units as money in its ISO 4217 currency, with US number
 * formatting whatever the device locale: 1250 USD gives "$12.50". A code Java does not know keeps
 * two decimals and is written after the amount.
 */
package com.selvalor.android

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

fun minorMoney(amountMinor: Long, currency: String): String {
    val unit = runCatching { Currency.getInstance(currency) }.getOrNull()
        ?: return "${BigDecimal.valueOf(amountMinor, 2).toPlainString()} $currency"
    val format = NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = unit }
    return format.format(BigDecimal.valueOf(amountMinor, unit.defaultFractionDigits.coerceAtLeast(0)))
}

/** The receiver form, for callers that start from the amount. */
@JvmName("minorMoneyOf")
fun Long.minorMoney(currency: String): String = minorMoney(this, currency)

/*
 * Pairs a period label with a whole-number price amount and a currency string.
 */
package com.selvalor.android.core

data class PeriodPrice(val period: String, val priceMinor: Long, val currency: String)

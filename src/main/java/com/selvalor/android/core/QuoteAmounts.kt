/*
 * Holds one quote's server amounts in minor currency units; tax may be absent.
 */
package com.selvalor.android.core

data class QuoteAmounts(
    val parkingMinor: Long,
    val taxMinor: Long?,
    val totalMinor: Long,
    val hostCommissionMinor: Long,
    val hostProcessingFeeMinor: Long,
    val hostPayoutMinor: Long,
    val currency: String,
)

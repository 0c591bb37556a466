/*
 * Checks server quote amounts and builds the display form, with tax required and the driver
 * service fee fixed at zero.
 */
package com.selvalor.android.core

data class QuotePresentation(
    val parkingMinor: Long,
    val taxMinor: Long,
    val driverServiceFeeMinor: Long,
    val driverTotalMinor: Long,
    val hostCommissionMinor: Long,
    val hostProcessingFeeMinor: Long,
    val hostPayoutMinor: Long,
    val currency: String,
) {
    companion object {
        fun fromServer(value: QuoteAmounts): QuotePresentation {
            // A missing tax amount throws IncompleteQuoteException rather than the
            // IllegalArgumentException that the checks below throw.
            val tax = value.taxMinor ?: throw IncompleteQuoteException()
            require(
                value.parkingMinor >= 0L &&
                    tax >= 0L &&
                    value.totalMinor >= 0L,
            )
            // Host-side amounts only need to be non-negative; they are not checked against the
            // driver total.
            require(
                value.hostCommissionMinor >= 0L &&
                    value.hostProcessingFeeMinor >= 0L &&
                    value.hostPayoutMinor >= 0L,
            )
            require(value.totalMinor >= value.parkingMinor) { "Inconsistent server quote" }
            // Tax must equal total minus parking exactly: parking 1000 with total 1080 requires
            // tax 80.
            require(value.totalMinor - value.parkingMinor == tax) { "Inconsistent server quote" }
            return QuotePresentation(
                value.parkingMinor,
                tax,
                0L,
                value.totalMinor,
                value.hostCommissionMinor,
                value.hostProcessingFeeMinor,
                value.hostPayoutMinor,
                value.currency,
            )
        }
    }
}

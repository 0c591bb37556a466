/*
 * Holds a decoded spot detail and decides whether checkout and quoting are allowed, both gated on
 * publicCancellationTerms, which is null unless the terms are non-blank and the policy version is
 * recognised.
 */
package com.selvalor.android.core

data class SpotDetail(
    val spot: SpotPublic,
    val areaPosition: String,
    val accessType: String,
    val hostRules: String,
    val offeredPeriods: List<String>,
    val periodPrices: List<PeriodPrice>,
    val cancellationPolicyVersion: String,
    val cancellationTerms: String
) {
    val publicCancellationTerms: String?
        get() = cancellationTerms
            .takeIf { it.isNotBlank() && CancellationPolicyPresentation.termsFor(cancellationPolicyVersion) != null }
    val hourlyCheckoutAvailable: Boolean
        get() = periodPrices.any { it.period == "hour" } && publicCancellationTerms != null

    /**
     * Day can be quoted without a day price when a rate exists; prices only for week plus a rate
     * gives true for day.
     */
    fun canQuote(period: String, selectedRate: BillingRate? = spot.selectedRate): Boolean {
        if (publicCancellationTerms == null) return false
        return periodPrices.any { it.period == period } || (period == "day" && selectedRate != null)
    }
}

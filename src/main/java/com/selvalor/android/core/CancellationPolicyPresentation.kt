/*
 * Gives the cancellation terms for a policy version the app knows; an unknown version has no
 * terms, and callers then withhold quoting, checkout and cancellation.
 */
package com.selvalor.android.core

object CancellationPolicyPresentation {
    private val terms = mapOf(
        "v1" to "Cancel at least 6 hours before your reservation starts for a full refund. After that, " +
            "cancelling ends the reservation without a refund.",
    )

    fun termsFor(version: String): String? = terms[version]
}

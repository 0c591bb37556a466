/*
 * An immutable record of one order between a buyer and a seller that embeds a snapshot of the
 * offer and a list of handoff cases.
 */
package com.selvalor.android.core

import java.time.Instant

/**
 * Money fields are Long counts in minor units of currency. Commission, processing fee and seller
 * payout may be null, and paymentTiming and handoffAllowed default to null and false when not
 * passed.
 */
data class PublicOrder(
    val id: String,
    val offerId: String,
    val buyerId: String,
    val sellerId: String,
    val offer: PublicOfferSnapshot,
    val status: String,
    val subtotalMinor: Long,
    val taxMinor: Long,
    val totalMinor: Long,
    val currency: String,
    val handoffConfirmedAt: Instant?,
    val paidAt: Instant?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val paymentStatus: String,
    val payoutEligibleAt: Instant?,
    val cases: List<PublicHandoffCase>,
    val supportHold: Boolean,
    val payoutStatus: String,
    val refundStatus: String,
    val commissionMinor: Long?,
    val processingFeeMinor: Long?,
    val sellerPayoutMinor: Long?,
    val paymentTiming: String? = null,
    val handoffAllowed: Boolean = false,
)

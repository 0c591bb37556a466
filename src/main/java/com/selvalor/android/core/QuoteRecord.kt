/*
 * Holds one server quote as QuoteDecoder builds it: the booking span, the server amounts, the
 * overstay terms and the optional billing rate and access schedule. serialize writes the quote
 * under the server's field names, so deserialize can hand it to QuoteDecoder again.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONObject

/**
 * Prices are in minor units of amounts.currency; expiresAt is when the quoted price lapses.
 */
data class QuoteRecord(
    val id: String,
    val spotId: String,
    val vehicleId: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val timeZone: String,
    val amounts: QuoteAmounts,
    val bookedHourlyPriceMinor: Long,
    val overstayBlockMinor: Long,
    val overstayPolicy: OverstayPolicy,
    val cancellationPolicyVersion: String,
    val expiresAt: Instant?,
    val calendarAccess: JSONObject?,
    val period: String,
    val extensionOf: String?,
    val billingRate: BillingRate?,
) {
    /**
     * blockPrice is the formatted overstayBlockMinor, e.g. "$1.88 per started 15-minute block
     * after the 15-minute grace period".
     */
    fun overstayDisclosure(blockPrice: String): String =
        "$blockPrice per started ${overstayPolicy.blockMinutes}-minute block after the " +
            "${overstayPolicy.graceMinutes}-minute grace period"

    /**
     * The driver fee and rate multiplier are written as the only values QuoteDecoder accepts;
     * optional fields are written only when set.
     */
    fun serialize(): String {
        val json = JSONObject()
            .put("id", id)
            .put("spot_id", spotId)
            .put("vehicle_id", vehicleId)
            .put("starts_at", startsAt.toString())
            .put("ends_at", endsAt.toString())
            .put("time_zone", timeZone)
            .put("period", period)
            .put("parking_minor", amounts.parkingMinor)
            .put("tax_minor", amounts.taxMinor ?: JSONObject.NULL)
            .put("driver_service_fee_minor", 0L)
            .put("total_minor", amounts.totalMinor)
            .put("host_commission_minor", amounts.hostCommissionMinor)
            .put("host_processing_fee_minor", amounts.hostProcessingFeeMinor)
            .put("host_payout_minor", amounts.hostPayoutMinor)
            .put("currency", amounts.currency)
            .put("booked_hourly_price_minor", bookedHourlyPriceMinor)
            .put("overstay_block_minor", overstayBlockMinor)
            .put(
                "overstay_policy",
                JSONObject()
                    .put("version", overstayPolicy.version)
                    .put("grace_minutes", overstayPolicy.graceMinutes)
                    .put("block_minutes", overstayPolicy.blockMinutes)
                    .put("started_block_charged", overstayPolicy.startedBlockCharged)
                    .put("rate_multiplier", JSONObject().put("numerator", 3).put("denominator", 2)),
            )
            .put("cancellation_policy_version", cancellationPolicyVersion)
        expiresAt?.let { json.put("expires_at", it.toString()) }
        calendarAccess?.let { json.put("access_schedule", it) }
        extensionOf?.let { json.put("extension_of", it) }
        billingRate?.let {
            json.put(
                "billing_rate",
                JSONObject()
                    .put("period", it.period)
                    .put("units", it.units)
                    .put("unit_price_minor", it.unitPriceMinor)
                    .put("parking_minor", it.parkingMinor),
            )
        }
        return json.toString()
    }

    companion object {
        /**
         * The decoder's checks run again and throw on text that serialize did not write.
         */
        fun deserialize(raw: String): QuoteRecord = QuoteDecoder.decode(raw)
    }
}

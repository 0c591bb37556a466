/*
 * Turns a server quote JSON string into a QuoteRecord, throwing on any missing key or unsupported
 * value. The amounts are built first and checked through QuotePresentation.fromServer. The driver
 * fee, overstay policy, prices, period, billing rate and optional schedule are then checked before
 * the record is assembled.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONObject

object QuoteDecoder {
    fun decode(raw: String): QuoteRecord {
        val root = JSONObject(raw)
        // tax_minor may be absent or JSON null; both become a null taxMinor, which fromServer then
        // rejects.
        val amounts = QuoteAmounts(
            parkingMinor = root.getLong("parking_minor"),
            taxMinor = if (root.has("tax_minor") && !root.isNull("tax_minor")) root.getLong("tax_minor") else null,
            totalMinor = root.getLong("total_minor"),
            hostCommissionMinor = root.getLong("host_commission_minor"),
            hostProcessingFeeMinor = root.getLong("host_processing_fee_minor"),
            hostPayoutMinor = root.getLong("host_payout_minor"),
            currency = root.getString("currency"),
        )
        // Called only for its checks; the returned presentation is not kept.
        QuotePresentation.fromServer(amounts)
        require(root.getLong("driver_service_fee_minor") == 0L) { "Unexpected driver fee" }
        val policy = root.getJSONObject("overstay_policy")
        val multiplier = policy.getJSONObject("rate_multiplier")
        // Only a 3/2 rate multiplier is accepted; any other fraction throws.
        require(multiplier.getInt("numerator") == 3 && multiplier.getInt("denominator") == 2) { "Unsupported overstay rate" }
        val overstayPolicy = OverstayPolicy(
            policy.getString("version"),
            policy.getInt("grace_minutes"),
            policy.getInt("block_minutes"),
            policy.getBoolean("started_block_charged"),
        )
        // The policy must match exactly: version v1, 15 grace minutes, 15-minute blocks, and
        // started blocks charged.
        require(
            overstayPolicy.version == "v1" &&
                overstayPolicy.graceMinutes == 15 &&
                overstayPolicy.blockMinutes == 15 &&
                overstayPolicy.startedBlockCharged,
        ) { "Unsupported overstay policy" }
        val booked = root.getLong("booked_hourly_price_minor")
        val block = root.getLong("overstay_block_minor")
        require(booked > 0 && block > 0) { "Incomplete overstay quote" }
        val period = root.getString("period")
        require(period in setOf("hour", "day", "week", "month"))
        val rate = BillingRate.optional(root, "billing_rate")
        // A billing rate, when present, must give the same parking amount as the top-level
        // amounts.
        require(rate == null || rate.parkingMinor == amounts.parkingMinor) {
            "Billing rate does not match quoted parking"
        }
        // The access schedule is optional and is validated only when present.
        val schedule = root.optJSONObject("access_schedule")?.also { CalendarAccessPresentation.validate(it) }
        // starts_at and ends_at must be ISO-8601 instants, or Instant.parse throws.
        return QuoteRecord(
            root.getString("id"),
            root.getString("spot_id"),
            root.getString("vehicle_id"),
            Instant.parse(root.getString("starts_at")),
            Instant.parse(root.getString("ends_at")),
            root.getString("time_zone"),
            amounts,
            booked,
            block,
            overstayPolicy,
            root.getString("cancellation_policy_version"),
            root.optNonBlankString("expires_at")?.let(Instant::parse),
            schedule,
            period,
            root.optNonBlankString("extension_of"),
            rate,
        )
    }
}

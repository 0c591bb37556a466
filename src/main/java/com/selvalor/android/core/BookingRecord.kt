/*
 * Holds one driver booking as BookingDecoder builds it. The exact address, private instructions and
 * check-in time are null unless the decoder was allowed to reveal them. serialize writes the record
 * under the server's field names, so deserialize can hand it to BookingDecoder again.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONObject

/**
 * totalMinor is in minor units of currency; calendarAccess is the validated access schedule, if any.
 */
data class BookingRecord(
    val id: String,
    val spotId: String,
    val vehicleId: String,
    val status: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val timeZone: String,
    val totalMinor: Long,
    val currency: String,
    val cancellationPolicyVersion: String,
    val exactAddress: String?,
    val privateInstructions: String?,
    val calendarAccess: JSONObject?,
    val period: String,
    val extensionOf: String?,
    val checkedInAt: Instant?,
) {
    /**
     * Optional fields are written only when set, so an absent value leaves its key out.
     */
    fun serialize(): String {
        val json = JSONObject()
            .put("id", id)
            .put("spot_id", spotId)
            .put("vehicle_id", vehicleId)
            .put("status", status)
            .put("starts_at", startsAt.toString())
            .put("ends_at", endsAt.toString())
            .put("time_zone", timeZone)
            .put("total_minor", totalMinor)
            .put("currency", currency)
            .put("cancellation_policy_version", cancellationPolicyVersion)
            .put("period", period)
        exactAddress?.let { json.put("exact_address", it) }
        privateInstructions?.let { json.put("private_access_instructions", it) }
        calendarAccess?.let { json.put("access_schedule", it) }
        extensionOf?.let { json.put("extension_of", it) }
        checkedInAt?.let { json.put("checked_in_at", it.toString()) }
        return json.toString()
    }

    companion object {
        /**
         * The record was the signed-in owner's, so the private fields are restored too; the
         * decoder's checks run again and throw on text that serialize did not write.
         */
        fun deserialize(raw: String): BookingRecord = BookingDecoder.decode(raw, true, true)
    }
}

/*
 * Builds a BookingRecord from a booking JSON string and validates any access schedule first. The
 * exact address, private instructions and check-in time are withheld unless BookingAccessPolicy
 * allows them.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONObject

object BookingDecoder {
    fun decode(raw: String, signedIn: Boolean, isOwner: Boolean): BookingRecord {
        val value = JSONObject(raw)
        val status = value.getString("status")
        // Private details are only decoded for the signed-in owner of a confirmed or completed booking.
        val reveal = BookingAccessPolicy.canReveal(status, isOwner, signedIn)
        // Validation happens before the record is built, and an absent schedule skips it.
        val schedule = value.optJSONObject("access_schedule")?.also {
            CalendarAccessPresentation.validate(it)
        }
        // Required fields use getters that throw JSONException when the field is missing, and
        // Instant.parse throws on malformed timestamps. The period falls back to "hour" when it is
        // not supplied.
        return BookingRecord(
            id = value.getString("id"),
            spotId = value.getString("spot_id"),
            vehicleId = value.getString("vehicle_id"),
            status = status,
            startsAt = Instant.parse(value.getString("starts_at")),
            endsAt = Instant.parse(value.getString("ends_at")),
            timeZone = value.getString("time_zone"),
            totalMinor = value.getLong("total_minor"),
            currency = value.getString("currency"),
            cancellationPolicyVersion = value.getString("cancellation_policy_version"),
            exactAddress = if (reveal) value.optNonBlankString("exact_address") else null,
            privateInstructions = if (reveal) value.optNonBlankString("private_access_instructions") else null,
            calendarAccess = schedule,
            period = value.optNonBlankString("period") ?: "hour",
            extensionOf = value.optNonBlankString("extension_of"),
            checkedInAt = if (reveal) {
                // When reveal is allowed, a present check-in time is parsed, and a null value lets
                // canCheckIn permit check-in.
                value.optNonBlankString("checked_in_at")?.let(Instant::parse)
            } else {
                // Without reveal, checkedInAt is always null, whatever the JSON holds.
                null
            }
        )
    }
}

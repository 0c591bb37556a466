/*
 * Turns one host booking JSON object into a HostBookingRecord, parsing times with Instant.parse
 * and money as minor-unit longs. Required fields use getString or getLong and throw when missing.
 * Optional text goes through optNonBlankString. Spot area position and access preview default to
 * empty strings, while exact address and private instructions stay nullable.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONObject

/**
 * Decodes a host booking; vehicle details are only kept for confirmed or completed bookings.
 */
public object HostBookingDecoder {
    public fun decode(raw: String): HostBookingRecord {
        val body = JSONObject(raw)
        val status = body.getString("status")
        val spot = body.getJSONObject("spot")
        val windows = body.getJSONArray("access_windows")
        // The vehicle and vehicleId use the same status check, so any other status gives null for
        // both even when the payload includes them.
        val vehicle = body.takeIf {
            status == "confirmed" || status == "completed"
        }?.optJSONObject("vehicle")
        return HostBookingRecord(
            id = body.getString("id"),
            spotId = body.getString("spot_id"),
            period = body.getString("period"),
            status = status,
            startsAt = Instant.parse(body.getString("starts_at")),
            endsAt = Instant.parse(body.getString("ends_at")),
            timeZone = body.getString("time_zone"),
            accessWindows = (0 until windows.length()).map { index ->
                windows.getJSONObject(index).let {
                    // Windows keep the array order, and each one must have both ISO-8601 instants.
                    HostBookingWindow(
                        startsAt = Instant.parse(it.getString("starts_at")),
                        endsAt = Instant.parse(it.getString("ends_at"))
                    )
                }
            },
            parkingMinor = body.getLong("parking_minor"),
            totalMinor = body.getLong("total_minor"),
            currency = body.getString("currency"),
            hostCommissionMinor = body.getLong("host_commission_minor"),
            hostProcessingFeeMinor = if (body.isNull("host_processing_fee_minor")) {
                null
            } else {
                body.getLong("host_processing_fee_minor")
            },
            hostPayoutMinor = body.getLong("host_payout_minor"),
            areaPosition = spot.optNonBlankString("area_position").orEmpty(),
            accessPreview = spot.optNonBlankString("access_preview").orEmpty(),
            exactAddress = body.optNonBlankString("exact_address"),
            privateInstructions = body.optNonBlankString("private_access_instructions"),
            vehicleId = body.optNonBlankString("vehicle_id").takeIf {
                status == "confirmed" || status == "completed"
            },
            vehicle = vehicle?.let {
                // Once a vehicle is kept, all six fields are required strings, and one missing
                // field fails the whole decode.
                HostBookingVehicle(
                    plate = it.getString("plate"),
                    issuingState = it.getString("issuing_state"),
                    type = it.getString("vehicle_type"),
                    make = it.getString("make"),
                    model = it.getString("model"),
                    color = it.getString("color")
                )
            }
        )
    }
}

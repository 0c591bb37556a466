/*
 * Holds one booking as a host sees it, as an immutable value: spot, booking span and time zone,
 * access windows, payout amounts and optional vehicle details.
 */
package com.selvalor.android.core

import java.time.Instant

/**
 * Money fields are Longs in minor currency units, and nullable fields such as the processing fee
 * and exact address may be absent.
 */
data class HostBookingRecord(
    val id: String,
    val spotId: String,
    val period: String,
    val status: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val timeZone: String,
    val accessWindows: List<HostBookingWindow>,
    val parkingMinor: Long,
    val totalMinor: Long,
    val currency: String,
    val hostCommissionMinor: Long,
    val hostProcessingFeeMinor: Long?,
    val hostPayoutMinor: Long,
    val areaPosition: String,
    val accessPreview: String,
    val exactAddress: String?,
    val privateInstructions: String?,
    val vehicleId: String?,
    val vehicle: HostBookingVehicle?,
)

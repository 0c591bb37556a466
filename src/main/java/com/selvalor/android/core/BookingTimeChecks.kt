/*
 * Time-based booking checks that take the current instant as a parameter, so the caller supplies
 * the clock.
 */
package com.selvalor.android.core

import java.time.Instant

fun BookingRecord.canOpenParkingPass(now: Instant): Boolean =
    status == "confirmed" && endsAt.isAfter(now) && !exactAddress.isNullOrBlank()

/**
 * Review needs an ended booking, and endsAt equal to now counts as ended.
 */
fun BookingRecord.canRequestReview(now: Instant): Boolean =
    (status == "confirmed" || status == "completed") && !endsAt.isAfter(now)

/**
 * Check-in is allowed from startsAt inclusive up to endsAt exclusive.
 */
fun BookingRecord.canCheckIn(now: Instant): Boolean =
    status == "confirmed" && checkedInAt == null && !now.isBefore(startsAt) && now.isBefore(endsAt)

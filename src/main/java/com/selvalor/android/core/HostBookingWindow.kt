/*
 * One access interval of a booking, bounded by two instants.
 */
package com.selvalor.android.core

import java.time.Instant

data class HostBookingWindow(
    val startsAt: Instant,
    val endsAt: Instant,
)

/*
 * Describes the vehicle on a host booking, with every field required text.
 */
package com.selvalor.android.core

data class HostBookingVehicle(
    val plate: String,
    val issuingState: String,
    val type: String,
    val make: String,
    val model: String,
    val color: String,
)

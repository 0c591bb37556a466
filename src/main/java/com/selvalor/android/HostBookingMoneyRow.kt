/*
 * Labelled minor-unit money line; amount may be null, emphasis defaults off.
 */
package com.selvalor.android

internal data class HostBookingMoneyRow(
    val label: String,
    val amountMinor: Long?,
    val emphasized: Boolean = false,
)

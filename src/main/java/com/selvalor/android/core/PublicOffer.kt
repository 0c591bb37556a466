/*
 * Holds one offer as PublicHandoffDecoder builds it: priceMinor is a non-negative minor-unit
 * amount, and walkingMeters is null unless it lies within 0..100000.
 */
package com.selvalor.android.core

import java.time.Instant

data class PublicOffer(
  val id: String,
  val title: String,
  val description: String,
  val latitude: Double,
  val longitude: Double,
  val priceMinor: Long,
  val currency: String,
  val status: String,
  val createdAt: Instant,
  val updatedAt: Instant,
  val sellerId: String?,
  val sellerLabel: String?,
  val walkingMeters: Int? = null
)

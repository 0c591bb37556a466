/*
 * Holds an offer's id, title, description and map coordinates as immutable values.
 */
package com.selvalor.android.core

data class PublicOfferSnapshot(
    val id: String,
    val title: String,
    val description: String,
    val latitude: Double,
    val longitude: Double,
)

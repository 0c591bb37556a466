/*
 * Pairs a list of orders with a nullable cursor string.
 */
package com.selvalor.android.core

data class PublicOrderPage(
    val items: List<PublicOrder>,
    val nextCursor: String?,
)

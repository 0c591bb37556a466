/*
 * Holds one page of offers, where a missing or null next_cursor becomes a null nextCursor.
 */
package com.selvalor.android.core

data class PublicOfferPage(val items: List<PublicOffer>, val nextCursor: String?)

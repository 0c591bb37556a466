/*
 * The booking step a failure happened in: requesting the quote, or the hold and checkout after it.
 */
package com.selvalor.android.core

enum class BookingRequestStage { QUOTE, CHECKOUT }

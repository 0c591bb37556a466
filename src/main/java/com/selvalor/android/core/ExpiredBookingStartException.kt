/*
 * An IllegalArgumentException subtype that callers can catch apart from other argument errors.
 */
package com.selvalor.android.core

public class ExpiredBookingStartException(message: String) : IllegalArgumentException(message)

/*
 * The next step after one booking read while waiting for payment confirmation.
 */
package com.selvalor.android.core

enum class ConfirmationPollOutcome { CONFIRMED, FAILED, RETRY, TIMED_OUT, UNRECOGNIZED }

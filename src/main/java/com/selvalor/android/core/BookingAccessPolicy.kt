/*
 * Reveal requires sign-in, ownership, and a confirmed or completed status.
 */
package com.selvalor.android.core

object BookingAccessPolicy {
    fun canReveal(status: String, isOwner: Boolean, signedIn: Boolean): Boolean =
        signedIn && isOwner && (status == "confirmed" || status == "completed")
}

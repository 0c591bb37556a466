/*
 * Unit tests for account rules that run without a server or UI, calling the rule functions
 * directly with hand-built JSON and exceptions. The paging test feeds one VehiclePages instance a
 * sequence of raw page strings, so each step depends on the cursors and items the earlier pages
 * left behind. The error cases each use a fresh instance, so a refusal comes from the page alone.
 * The resend test counts how often the sign-out callback runs across three kinds of failure.
 */
package com.selvalor.android

import com.selvalor.android.core.ApiError
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.VehicleInput
import com.selvalor.android.core.VehiclePages
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules under the account jobs that need no server: vehicle input and paging, membership expiry, resend errors. */
class AccountRulesTest {
    /**
     * These two strings serve both as item ids and as cursors; the tests below show they are
     * accepted where "next" and "car-1" are refused.
     */
    private val a = "00000000-0000-4000-8000-00000000000a"
    private val b = "00000000-0000-4000-8000-00000000000b"

    /**
     * Builds the raw text addPage reads; a null cursor is written as JSONObject.NULL, so the key
     * is present with a null value, which differs from the missing key in the first error case
     * below.
     */
    private fun page(cursor: String?, vararg ids: String) =
        JSONObject().put("next_cursor", cursor ?: JSONObject.NULL)
            .put("items", org.json.JSONArray(ids.map { JSONObject().put("id", it) })).toString()

    @Test
    fun vehicleInputChecksTypeStateAndFields() {
        // toJson trims each field and upper-cases the state, so " 7ABC123 " becomes "7ABC123" and
        // "ca" becomes "CA", while the vehicle type "suv" is kept as given.
        val json = VehicleInput(" 7ABC123 ", "ca", "suv", " Honda", "CR-V ", " Blue ").toJson()
        assertEquals("7ABC123|CA|suv|Honda|CR-V|Blue", listOf("plate", "issuing_state", "vehicle_type", "make", "model", "color").joinToString("|") { json.getString(it) })
        // Each input differs from a valid one in one field: the type "pickup", the three-letter
        // state "CAL", a blank plate or an empty color; toString labels the failing case.
        listOf(
            VehicleInput("7ABC123", "CA", "pickup", "Ford", "F-150", "Red"),
            VehicleInput("7ABC123", "CAL", "truck", "Ford", "F-150", "Red"),
            VehicleInput(" ", "CA", "truck", "Ford", "F-150", "Red"),
            VehicleInput("7ABC123", "CA", "truck", "Ford", "F-150", ""),
        ).forEach { assertThrows(it.toString(), IllegalArgumentException::class.java) { it.toJson() } }
    }

    @Test
    fun vehiclePagesFollowCursorsAndRejectBadPages() {
        val pages = VehiclePages()
        // addPage returns the next cursor, here a.
        assertEquals(a, pages.addPage(page(a, a)))
        // A repeated item is kept once; null ends the listing.
        assertNull(pages.addPage(page(null, a, b)))
        assertEquals(listOf(a, b), pages.items().map { it.getString("id") })
        // A cursor seen before is refused and leaves the list as it was.
        assertThrows(IllegalStateException::class.java) { pages.addPage(page(a, a)) }
        // Two items remain, so the refused page added nothing.
        assertEquals(2, pages.items().size)
        mapOf(
            """{"items":[]}""" to "Vehicle page cursor is missing",
            page("next", a) to "Vehicle page cursor is invalid",
            page(b, a) to "Vehicle page cursor does not advance",
            page(null, "car-1") to "Vehicle ID is invalid",
        ).forEach { (raw, text) ->
            assertEquals(text, assertThrows(IllegalArgumentException::class.java) { VehiclePages().addPage(raw) }.message)
        }
    }

    @Test
    fun membershipCountsOnlyBeforeItsEnd() {
        val now = Instant.parse("2025-06-01T12:00:00Z")
        fun plus(until: Any?) = SelvaLorPlusMembership.fromProfile(JSONObject().put("selvalor_plus", JSONObject().put("valid_until", until)), now)
        assertEquals(Instant.parse("2025-06-01T12:00:01Z"), plus("2025-06-01T12:00:01Z")?.validUntil)
        // A validUntil equal to now gives no membership, so the end instant itself is excluded.
        assertNull(plus("2025-06-01T12:00:00Z"))
        assertNull(plus("2025-05-01T00:00:00Z"))
        // Unparseable text reads as no membership rather than throwing.
        assertNull(plus("next month"))
        assertNull(SelvaLorPlusMembership.fromProfile(JSONObject().put("email", "a@b.example"), now))
    }

    @Test
    fun resendErrorsSignOutOnlyForAnExpiredSession() {
        var signedOut = 0
        fun feedback(error: Exception) = accountResendVerificationErrorFeedback(error) { signedOut++ }
        // An unauthorized error shows a fixed info message in place of the server's text and runs
        // the sign-out callback.
        assertEquals(UiFeedback.info("Your session expired. Sign in to continue."), feedback(ApiRequestException(ApiError("unauthorized", "Sign in.", null))))
        assertEquals(UiFeedback.error("Slow down."), feedback(ApiRequestException(ApiError("rate_limited", "Slow down.", null))))
        assertEquals(UiFeedback.error("Could not request a verification email. Try again."), feedback(java.io.IOException()))
        // Only the unauthorized case signed out; the rate-limit error and the IOException did not.
        assertEquals(1, signedOut)
    }
}

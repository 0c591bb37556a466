/*
 * Checks, without launching the activity, the helpers the one-time handoff screens depend on.
 * These cover price parsing, turning failures into UI feedback, per-action request keys, encoding
 * of stored submissions, whether a pending offer is kept, checkout poll state changes and the
 * order poll loop. Tests that need a server use a MemorySession client against the replacement
 * server owned by AppRule, and the rest call the helpers with hand-built values. order builds a
 * fixed PublicOrder in which only the status varies, so the poll test can script the server's
 * answers.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.ApiError
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOfferSnapshot
import com.selvalor.android.core.PublicOrder
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.stub.api.ApiServer
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the one-time handoff jobs rest on: prices, error messages, request keys, pending offers and the payment check. */
@RunWith(RobolectricTestRunner::class)
class PublicHandoffRulesTest {
    @get:Rule val app = AppRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pricesParseToCentsWithAtMostTwoDecimals() {
        // Surrounding spaces are trimmed and a single decimal digit is padded, so 12.5 becomes
        // 1250 cents.
        assertEquals(1250L, parseOneTimePriceMinor(" 12.5 "))
        // The integer part may be missing: .50 becomes 50.
        assertEquals(50L, parseOneTimePriceMinor(".50"))
        assertEquals(1200L, parseOneTimePriceMinor("12"))
        // Each input is also the assertion message, so a failure names it. Rejected here: empty,
        // three decimals, a comma, a negative, a trailing dot, a currency sign and a value too
        // large.
        listOf("", "1.234", "1,00", "-1", "12.", "\$5", "99999999999999999999").forEach { assertNull(it, parseOneTimePriceMinor(it)) }
    }

    @Test
    fun onlyKnownCodesShowTheServerMessage() {
        // Every failure has status 409, so only the error code decides the outcome.
        fun failure(code: String) = ApiRequestException(ApiError(code, "Server says", null), 409)
        val generic = "We could not complete this request. Please try again or contact support."
        // self_purchase keeps the server's text as an error, and payment_pending keeps it as a
        // warning.
        assertEquals(UiFeedback.error("Server says"), publicHandoffErrorMessage(failure("self_purchase")))
        assertEquals(UiFeedback.warning("Server says"), publicHandoffErrorMessage(failure("payment_pending")))
        // An unlisted code and a network failure both fall back to the same generic warning, and
        // the server's text is not shown.
        assertEquals(UiFeedback.warning(generic), publicHandoffErrorMessage(failure("server_error")))
        assertEquals(UiFeedback.warning(generic), publicHandoffErrorMessage(IOException("offline")))
    }

    @Test
    fun requestKeysStayPerUserActionAndTarget() = runBlocking {
        val api = SelvaLorApi("https://service.example", MemorySession())
        // A key cannot be made before anyone is signed in.
        assertEquals("Sign in to continue", assertThrows(IllegalStateException::class.java) {
            publicHandoffScreenKey(api, context, "claim", "o1")
        }.message)
        app.verifiedAccount("keys@example.com")
        api.signIn("keys@example.com", "Parking-Pass-2026")
        val claim = publicHandoffScreenKey(api, context, "claim", "o1")
        // The same user, action and target give the same key on repeat calls, so a retried action
        // reuses its request key. Changing the action or the target changes the key.
        assertEquals(claim, publicHandoffScreenKey(api, context, "claim", "o1"))
        assertTrue(claim != publicHandoffScreenKey(api, context, "cancel", "o1"))
        assertTrue(claim != publicHandoffScreenKey(api, context, "claim", "o2"))
    }

    @Test
    fun storedSubmissionsComeBackOnlyAsTheyWereSaved() {
        val saved = PendingPublicSubmission("k1", """{"title":"Driveway"}""")
        // Encoding and then decoding gives back an equal value.
        assertEquals(saved, PendingPublicSubmission.decode(saved.encode()))
        // Rejected inputs: a numeric key, a blank key, a body that is a JSON array, a missing body
        // and malformed JSON.
        listOf("""{"key":1,"body":"{}"}""", """{"key":" ","body":"{}"}""", """{"key":"k1","body":"[]"}""", """{"key":"k1"}""", "{")
            .forEach { raw -> assertThrows(IllegalArgumentException::class.java) { PendingPublicSubmission.decode(raw) } }
    }

    @Test
    fun aPendingOfferIsDroppedOnlyWhenTheServerDefinitelyRejectsIt() = runBlocking {
        val api = SelvaLorApi("https://service.example", MemorySession())
        // Registered but never verified, so the server refuses offer creation with
        // email_unverified.
        api.register("unverified@example.com", "Parking-Pass-2026")
        api.signIn("unverified@example.com", "Parking-Pass-2026")
        val prefs = context.getSharedPreferences("selvalor_public_pending", Context.MODE_PRIVATE)
        // The pending create is stored per user, under the user id followed by :create, in the
        // selvalor_public_pending preferences.
        val name = "${api.currentUserId}:create"
        val pending = mutableStateOf<PendingPublicSubmission?>(null)
        val locked = mutableStateOf(false)
        val key = mutableStateOf("key-1")
        suspend fun create() = createOffer(
            1250, api, pending, key, mutableStateOf("Driveway"), mutableStateOf("Blue gate"), mutableStateOf(37.77),
            mutableStateOf(-122.42), prefs, locked, mutableStateOf("12.50"), mutableStateOf("create"),
            mutableStateOf<String?>(null), mutableStateOf<PublicOffer?>(null),
        )
        // Unverified email is a definite rejection: nothing stays pending.
        assertEquals("email_unverified", assertThrows(ApiRequestException::class.java) { runBlocking { create() } }.problem.code)
        // After a definite rejection the preference entry, the lock and the pending submission are
        // all cleared.
        assertFalse(prefs.contains(name) || locked.value || pending.value != null)
        // Without an answer the submission stays stored and locked under its key for a retry.
        app.server.stop()
        try {
            assertThrows(IOException::class.java) { runBlocking { create() } }
        } finally {
            // Restarted in finally, so a server exists for the rest of the test even if the
            // assertion fails.
            app.server = ApiServer.start()
        }
        // The stored submission keeps key-1, so a retry goes out under the same request key.
        assertEquals("key-1", PendingPublicSubmission.decode(prefs.getString(name, null)!!).key)
        assertTrue(locked.value && pending.value?.key == "key-1")
    }

    @Test
    fun checkoutReturnsStartOrEndThePaymentCheck() {
        // The hosted checkout page is open, at poll revision 3.
        val open = PublicCheckoutState(paymentOpen = true, hostedCheckoutActive = true, pollRevision = 3)
        val resumed = PublicHandoffCheckoutPoll.onHostedCheckoutResume(open, "r1")
        // Resuming from an open hosted checkout starts polling order r1, clears both payment flags
        // and raises the revision to 4.
        assertEquals(PublicCheckoutState(pollOrder = "r1", pollRevision = 4), resumed)
        // A second resume, or one without a hosted page, changes nothing.
        assertEquals(resumed, PublicHandoffCheckoutPoll.onHostedCheckoutResume(resumed, "r1"))
        // A canceled payment sheet stops the poll but leaves the revision at 4.
        val cancelled = PublicHandoffCheckoutPoll.onPaymentSheetOutcome(resumed, PublicPaymentSheetOutcome.CANCELED, "r1")
        assertEquals(null to 4, cancelled.pollOrder to cancelled.pollRevision)
        // A finished poll of an older generation leaves the newer one running.
        assertEquals(resumed, PublicHandoffCheckoutPoll.onPollFinished(resumed, "r1", 3))
        // Only a finish carrying the current revision, 4, clears pollOrder.
        assertNull(PublicHandoffCheckoutPoll.onPollFinished(resumed, "r1", 4).pollOrder)
    }

    @Test
    fun theOrderPollEndsOnPaidOnAFailureOrAfterEightAttempts() = runBlocking {
        // Each fetch takes the next scripted answer and keeps repeating the last one once the list
        // runs out. An exception answer is thrown; any other answer becomes an order with that
        // status. The helper returns the messages shown and the number of fetches.
        suspend fun poll(vararg answers: Any, active: () -> Boolean = { true }): Pair<List<String>, Int> {
            val messages = ArrayList<String>()
            var fetches = 0
            PublicHandoffCheckoutPoll.runPoll("r1", active, {
                when (val answer = answers[minOf(fetches++, answers.size - 1)]) {
                    is Exception -> throw answer
                    else -> order(answer as String)
                }
            }, {}, { messages += it.text }, { UiFeedback.error("mapped ${it.message}") }, {})
            return messages to fetches
        }
        // A network error and payment_pending are both retried, and paid on the third fetch ends
        // the poll with a confirmation.
        assertEquals(listOf("Payment confirmed.") to 3, poll(IOException(), "payment_pending", "paid"))
        // A status that never settles stops after eight fetches with the not-confirmed message.
        assertEquals(listOf("One-time payment is not yet confirmed. Pull down on this reservation before retrying.") to 8, poll("payment_due"))
        assertEquals(
            listOf("Could not reach SelvaLor to confirm payment. Pull down on this reservation before retrying.") to 8,
            poll(IOException()),
        )
        // Any other exception ends the poll after one fetch through the supplied mapper, which is
        // why the message reads "mapped boom".
        assertEquals(listOf("mapped boom") to 1, poll(IllegalStateException("boom")))
        // cancelled ends the poll after one fetch without a message.
        assertEquals(emptyList<String>() to 1, poll("cancelled"))
        // With active false, one fetch still happens but nothing is shown, even for paid.
        assertEquals(emptyList<String>() to 1, poll("paid", active = { false }))
    }

    private fun order(status: String): PublicOrder {
        // A fixed instant keeps every built order identical apart from its status.
        val now = Instant.parse("2026-01-01T00:00:00Z")
        return PublicOrder(
            "r1", "o1", "u1", "u2", PublicOfferSnapshot("o1", "Driveway", "", 37.7, -122.4), status, 1000, 0, 1000, "USD",
            null, null, now, now, "unpaid", null, emptyList(), false, "not_eligible", "none", null, null, null,
        )
    }
}

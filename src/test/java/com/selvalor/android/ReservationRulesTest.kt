/*
 * Checks reservation rules that need no server. The countdown fraction and its active window are
 * computed from fixed instants. Cursor paging of driver bookings is fed hand-built JSON pages. The
 * support report form is hosted directly in a compose rule to check when its send button enables.
 * The photo picker is shown to refuse a file that is not a PNG or JPEG.
 */
package com.selvalor.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.DriverBookingPages
import com.selvalor.android.core.SelvaLorApi
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class ReservationRulesTest {
    @get:Rule val rule = createComposeRule()

    /**
     * A one-hour window; the countdown fractions below are measured against its 3600 seconds.
     */
    private val start = Instant.parse("2026-06-01T10:00:00Z")
    private val end = Instant.parse("2026-06-01T11:00:00Z")

    /**
     * A positional BookingRecord with a total of 900 minor units; the status is the only field the
     * tests vary.
     */
    private fun booking(status: String = "confirmed") = BookingRecord(
        "b1", "s1", "v1", status, start, end, "America/Los_Angeles", 900, "USD", "v1",
        null, null, null, "hour", null, null,
    )

    @Test fun countdownFractionAndActiveWindow() {
        // Before the start the fraction is held at 1; 900 s into the 3600 s window leaves
        // 2700/3600 = 0.75; past the end it is held at 0.
        assertEquals(1f, parkingCountdownFraction(start, end, start.minusSeconds(60)))
        assertEquals(0.75f, parkingCountdownFraction(start, end, start.plusSeconds(900)))
        assertEquals(0f, parkingCountdownFraction(start, end, end.plusSeconds(1)))
        // A booking without length does not divide by zero.
        assertEquals(0f, parkingCountdownFraction(start, start, start))
        // The countdown runs from the start (inclusive) to the end (exclusive) of a confirmed booking.
        assertFalse(hasActiveCountdown(booking(), start.minusMillis(1)))
        assertTrue(hasActiveCountdown(booking(), start))
        assertFalse(hasActiveCountdown(booking(), end))
        assertFalse(hasActiveCountdown(booking("cancelled"), start))
    }

    /**
     * Builds a bookings page with one confirmed item per id, all sharing the same start and end;
     * next_cursor is a quoted string, or JSON null when no cursor is given.
     */
    private fun page(cursor: String?, vararg ids: String) = """{"items":[${ids.joinToString { id ->
        """{"id":"$id","spot_id":"s1","vehicle_id":"v1","status":"confirmed","starts_at":"$start","ends_at":"$end",
            "time_zone":"UTC","total_minor":900,"currency":"USD","cancellation_policy_version":"v1"}"""
    }}],"next_cursor":${cursor?.let { "\"$it\"" } ?: "null"}}"""

    @Test fun bookingPagesFollowCursorsOnce() {
        val pages = DriverBookingPages()
        // The first page returns its cursor for the next fetch; the second, with a null cursor,
        // ends paging, and id b, which appears on both pages, is kept once in items().
        assertEquals("c1", pages.addPage(page("c1", "a", "b")))
        assertNull(pages.addPage(page(null, "b", "c")))
        assertEquals(listOf("a", "b", "c"), pages.items().map { it.id })
        // A page cursor the server already gave, a blank one or a missing one is refused.
        val again = DriverBookingPages().apply { addPage(page("c1", "a")) }
        // A repeated cursor throws IllegalStateException, while a malformed cursor throws
        // IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { again.addPage(page("c1", "b")) }
        assertThrows(IllegalArgumentException::class.java) { DriverBookingPages().addPage(page(" ", "a")) }
        assertThrows(IllegalArgumentException::class.java) { DriverBookingPages().addPage("""{"items":[]}""") }
    }

    @Test fun supportReportChecksItsInput() {
        // No server answers here: the case list fails to load, the form still works.
        val api = SelvaLorApi("https://service.example", MemorySession())
        // The panel sits in a scrolling Column so performScrollTo can reach the send button below
        // the form.
        rule.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { SupportCasePanel(api, "b1", 0) } }
        rule.onNodeWithText("Get help").performClick()
        val send = rule.onNodeWithText("Send report").performScrollTo()
        send.assertIsNotEnabled()
        val details = rule.onNodeWithText("Report details")
        // Whitespace alone does not count as report details, so the button stays disabled.
        details.performTextInput("   ")
        send.assertIsNotEnabled()
        details.performTextReplacement("The gate is locked.")
        send.assertIsEnabled()
        // A blocked spot needs an uploaded photo.
        rule.onNodeWithText("blocked spot").performClick()
        send.assertIsNotEnabled()
        rule.onNodeWithText("other").performClick()
        send.assertIsEnabled()
        // The description is cut at 2000 UTF-8 bytes without splitting a character.
        details.performTextReplacement("é".repeat(1500))
        // The text is read from the semantics tree to see what the field holds after truncation.
        val kept = details.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertEquals("é".repeat(1000), kept)
    }

    @Test fun onlyPngOrJpegPhotosArePicked() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A real text file in the cache directory gives the picker content that is neither PNG nor
        // JPEG.
        val file = File(context.cacheDir, "note.txt").apply { writeText("not a photo") }
        val message = mutableStateOf<UiFeedback?>(null)
        val bytes = mutableStateOf<ByteArray?>(null)
        runBlocking {
            // Fresh states are supplied for every argument; afterwards only the feedback message
            // and the byte state are checked.
            pickSupportPhoto(
                mutableStateOf(false), context, Uri.fromFile(file), bytes, mutableStateOf(null),
                mutableStateOf("key"), mutableStateOf(null), message,
            )
        }
        // The rejection leaves the byte state null, so nothing from the refused file is kept.
        assertEquals(UiFeedback.error("Choose a PNG or JPEG up to 8 MiB."), message.value)
        assertNull(bytes.value)
    }
}

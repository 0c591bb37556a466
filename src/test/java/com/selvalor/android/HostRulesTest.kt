/*
 * Checks host-side rules under Robolectric: how a spot draft, its dimensions and vehicle limits
 * become request JSON or throw IllegalArgumentException, weekly availability on quarter hours with
 * no overlap within a day, the type, size and pixel limits on a picked listing photo, and how host
 * booking JSON turns into money rows and an earnings summary. The draft and hostBooking builders
 * fill defaults so each case changes one argument. Photo checks serve their bytes from content
 * URIs through a registered provider and streams on the shadow resolver.
 */
package com.selvalor.android

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.AvailabilityDraft
import com.selvalor.android.core.HostBookingDecoder
import com.selvalor.android.core.HostSpotDraftInput
import com.selvalor.android.core.VehicleLimits
import com.selvalor.android.core.WeeklyWindow
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    /**
     * By default the access preview has padding around it, the public name is blank, and overstay
     * follows the hourly price unless it is passed on its own.
     */
    private fun draft(
        position: String = "left",
        hourly: Long? = 500,
        daily: Long? = null,
        currency: String = "USD",
        overstay: Long? = hourly,
    ) = HostSpotDraftInput(
        "p1", position, "tandem", " Gate code at arrival ", "No idling", hourly, currency,
        parseSpotDimensionsInput("18", "0", "9", "0", false, "", ""), VehicleLimits(setOf("suv", "compact")),
        daily, overstayHourlyPriceMinor = overstay, publicName = "  ",
    )

    @Test
    fun spotDraftNeedsKnownChoicesAPositivePriceAndUsd() {
        // toJson trims the access preview and leaves the blank public name out.
        val body = draft().toJson()
        assertEquals("Gate code at arrival", body.getString("access_preview"))
        assertEquals(500, body.getLong("overstay_hourly_price_minor"))
        assertFalse(body.has("public_name"))
        // compact comes first although setOf lists suv first, so the JSON order does not follow
        // the set's insertion order.
        assertEquals("compact", body.getJSONObject("vehicle_limits").getJSONArray("permitted_vehicle_types").getString(0))
        // A daily price alone is enough; without hourly, overstay is left out.
        assertFalse(draft(hourly = null, daily = 2000).toJson().has("overstay_hourly_price_minor"))
        // Each variant throws on toJson: an unknown position, no hourly or daily price, a zero
        // hourly price, a currency other than USD, and a zero overstay price.
        listOf(
            draft(position = "front"), draft(hourly = null), draft(hourly = 0), draft(currency = "EUR"),
            draft(overstay = 0),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it.toJson() } }
        // 12.5 dollars becomes 1250 minor units, while 12.345 has three decimals and gives null.
        assertEquals(1250L, parseOneTimePriceMinor("12.5"))
        assertNull(parseOneTimePriceMinor("12.345"))
        assertThrows(IllegalArgumentException::class.java) { VehicleLimits(setOf("bus")).toJson() }
    }

    @Test
    fun dimensionsAreWholeFeetAndInchesWithClearanceOnlyUnderAnObstruction() {
        // The spot is 17 ft 11 in by 8 ft 6 in with an obstruction, and a clearance of 6 ft 8 in
        // stores 6 as clearance_ft.
        val covered = parseSpotDimensionsInput("17", "11", "8", "6", true, "6", "8").toJson()
        assertEquals(6, covered.getInt("clearance_ft"))
        // Without an obstruction the clearance text is not used at all, so even "x" and "y" pass
        // and no clearance_ft is written.
        assertFalse(parseSpotDimensionsInput("17", "0", "8", "0", false, "x", "y").toJson().has("clearance_ft"))
        // A fractional foot fails while parsing, before any toJson call.
        assertThrows(NumberFormatException::class.java) { parseSpotDimensionsInput("17.5", "0", "8", "0", false, "", "") }
        // Each of these parses but fails in toJson: 12 inches, a zero length, and an obstruction
        // with zero clearance.
        listOf(
            parseSpotDimensionsInput("5", "12", "8", "0", false, "", ""),
            parseSpotDimensionsInput("0", "0", "8", "0", false, "", ""),
            parseSpotDimensionsInput("17", "0", "8", "0", true, "0", "0"),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it.toJson() } }
    }

    @Test
    fun availabilityWindowsUseQuarterHoursAndMustNotOverlapOnOneDay() {
        // fromServer keeps fields other than the windows, so the note survives withWeeklyWindows.
        val empty = AvailabilityDraft.fromServer("""{"weekly_windows":[],"date_overrides":[],"blocked_intervals":[],"note":"kept"}""")
        // Windows that only touch at 12:00 are accepted, and so is a window ending at 24:00.
        val touching = empty.withWeeklyWindows(
            listOf(WeeklyWindow(1, "09:00", "12:00"), WeeklyWindow(1, "12:00", "24:00"), WeeklyWindow(2, "10:00", "11:00")),
        ).toJson()
        assertEquals("kept", touching.getString("note"))
        assertEquals(3, touching.getJSONArray("weekly_windows").length())
        val overlap = assertThrows(IllegalArgumentException::class.java) {
            // 09:00–11:15 overlaps 11:00–13:00 by fifteen minutes, and the list order does not
            // hide it.
            empty.withWeeklyWindows(listOf(WeeklyWindow(3, "11:00", "13:00"), WeeklyWindow(3, "09:00", "11:15"))).toJson()
        }
        assertEquals("Availability windows on the same day cannot overlap.", overlap.message)
        // Each throws: a 09:10 start off the quarter hour, 22:00–02:00 ending before it starts,
        // and weekday 8.
        listOf(WeeklyWindow(1, "09:10", "10:00"), WeeklyWindow(1, "22:00", "02:00"), WeeklyWindow(8, "09:00", "10:00"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { it.toJson() } }
    }

    class PhotoProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type comes from the URI's type parameter, so each test URI declares its own.
         */
        override fun getType(uri: Uri) = uri.getQueryParameter("type")
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun png(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // A one-bit image keeps even a 4001×4001 file small in bytes, so the pixel limit is tested
        // apart from the byte limit.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", out)
        return out.toByteArray()
    }

    @Test
    fun pickedPhotosMustBeSmallPngOrJpegImages() = runBlocking {
        Robolectric.setupContentProvider(PhotoProvider::class.java, "photos.test")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The byte count in the path gives each registered URI a different address.
        fun uri(bytes: ByteArray, type: String) = Uri.parse("content://photos.test/${bytes.size}?type=$type").also {
            shadowOf(context.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
        }
        val previous = File(context.cacheDir, "old.bin").apply { writeText("old") }
        // The previous pending file is passed in and must be gone after this 2400×600 PNG is read.
        val (path, mime, preview) = readSelectedPhoto(context, uri(png(2400, 600), "image/png"), previous.path)
        assertEquals("image/png", mime)
        assertTrue(path.contains("pending_listing_photo_") && File(path).isFile && !previous.exists())
        // The preview is scaled down to at most 1024 pixels wide.
        assertTrue(preview.width <= 1024)
        val tooLarge = ByteArray(8 * 1024 * 1024 + 1)
        // Each throws: a GIF type, JPEG data one byte past 8 MiB, and a PNG of 4001×4001 pixels.
        listOf(uri(png(10, 10), "image/gif"), uri(tooLarge, "image/jpeg"), uri(png(4001, 4001), "image/png"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { runBlocking { readSelectedPhoto(context, it, null) } } }
        // At 4000×4000 the sampled decode still returns a preview.
        assertNotNull(decodeSampledPhotoPreview(png(4000, 4000)))
    }

    /**
     * The processing fee defaults to JSON null, and the id is made from status and payout so each
     * booking differs.
     */
    private fun hostBooking(status: String, payout: Long, currency: String = "USD", fee: Any = JSONObject.NULL) = JSONObject()
        .put("id", "b-$status-$payout").put("spot_id", "s1").put("period", "hour").put("status", status)
        .put("starts_at", "2025-06-01T12:00:00Z").put("ends_at", "2025-06-01T14:00:00Z").put("time_zone", "America/New_York")
        .put("access_windows", org.json.JSONArray()).put("parking_minor", 1000).put("total_minor", 1180).put("currency", currency)
        .put("host_commission_minor", 150).put("host_processing_fee_minor", fee).put("host_payout_minor", payout)
        .put("spot", JSONObject().put("area_position", "left"))
        .put("vehicle", JSONObject().put("plate", "ABC1").put("issuing_state", "CA").put("vehicle_type", "sedan")
            .put("make", "Kia").put("model", "Rio").put("color", "Blue"))
        .toString()

    @Test
    fun hostMoneyShowsRecordedAmountsAndCountsOnlyConfirmedPayouts() {
        val confirmed = HostBookingDecoder.decode(hostBooking("confirmed", 850, fee = 0))
        val rows = HostBookingMoneyPresentation.rows(confirmed)
        assertEquals(listOf("Parking", "Host commission", "Processing fee", "Expected host payout"), rows.map { it.label })
        // The payout is parking less commission less fee: 1000 − 150 − 0 = 850.
        assertEquals(listOf(1000L, 150L, 0L, 850L), rows.map { it.amountMinor })
        assertTrue(rows.last().emphasized && rows.dropLast(1).none { it.emphasized })
        val held = HostBookingDecoder.decode(hostBooking("hold_active", 400))
        // A null processing fee is shown as a row with no amount rather than zero.
        assertNull(HostBookingMoneyPresentation.rows(held)[2].amountMinor)
        // The held booking decodes with no vehicle even though its JSON carries one.
        assertNull(held.vehicle)
        assertEquals("sedan", confirmed.vehicle!!.type)
        val summary = HostEarningsSummary.from(
            listOf(confirmed, held, HostBookingDecoder.decode(hostBooking("completed", 150, " usd")),
                HostBookingDecoder.decode(hostBooking("completed", 0, "EUR"))),
        )
        // Only confirmed and completed bookings count: 850 plus the 150 recorded as " usd" gives
        // USD 1000, the held 400 is left out, and EUR keeps a zero total.
        assertEquals(mapOf("USD" to 1000L, "EUR" to 0L), summary.totalsByCurrency)
        assertEquals("3 bookings", summary.bookingCountLabel)
        // Only one amount is formatted, so the zero EUR total is not shown.
        assertEquals(1, summary.formattedAmounts.size)
        assertFalse(HostEarningsSummary.from(listOf(held)).hasConfirmedEarnings)
    }
}

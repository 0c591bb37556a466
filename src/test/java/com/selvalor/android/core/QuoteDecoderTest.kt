/*
 * Tests QuoteDecoder on one valid hourly quote and on bodies it must refuse. The helper's amounts
 * all add up: parking 1000 plus tax 80 makes the total of 1080, and a host commission of 100 plus
 * a processing fee of 30 leave a payout of 870. Because of that, each failing case can change one
 * value and break one rule. A missing tax raises IncompleteQuoteException, while inconsistent or
 * unsupported values raise IllegalArgumentException.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QuoteDecoderTest {
    private fun quote() = JSONObject()
        .put("id", "q1").put("spot_id", "s1").put("vehicle_id", "v1").put("period", "hour")
        .put("starts_at", "2025-06-01T12:00:00Z").put("ends_at", "2025-06-01T14:00:00Z").put("time_zone", "UTC")
        .put("parking_minor", 1000).put("tax_minor", 80).put("total_minor", 1080).put("driver_service_fee_minor", 0)
        .put("host_commission_minor", 100).put("host_processing_fee_minor", 30).put("host_payout_minor", 870).put("currency", "USD")
        .put("booked_hourly_price_minor", 500).put("overstay_block_minor", 188).put("cancellation_policy_version", "v1")
        .put("overstay_policy", JSONObject().put("version", "v1").put("grace_minutes", 15).put("block_minutes", 15)
            .put("started_block_charged", true).put("rate_multiplier", JSONObject().put("numerator", 3).put("denominator", 2)))

    /**
     * Two day units at half the parking amount each, so units times unit price equals
     * parking_minor. rate(900) disagrees with the quote's parking of 1000 and is refused.
     */
    private fun rate(parking: Long) = JSONObject().put("period", "day").put("units", 2).put("unit_price_minor", parking / 2).put("parking_minor", parking)

    @Test
    fun decodesAValidQuote() {
        // Weekday 2 is shown as Tuesday, and 24:00 is accepted as a closing time.
        val access = JSONObject().put("weekly_windows", JSONArray().put(JSONObject().put("weekday", 2).put("opens_local", "08:00").put("closes_local", "24:00")))
        val record = QuoteDecoder.decode(quote().put("billing_rate", rate(1000)).put("access_schedule", access).toString())
        assertEquals(80L, record.amounts.taxMinor)
        assertEquals(1000L, record.billingRate?.parkingMinor)
        // The weekday name and the two times are joined with an en dash.
        assertEquals(listOf("Tuesday 08:00\u201324:00"), CalendarAccessPresentation.lines(record.calendarAccess!!))
    }

    @Test
    fun rejectsQuotesTheAppCannotPresentHonestly() {
        // A null tax is reported as an incomplete quote, which is a different exception from the
        // value checks below.
        assertThrows(IncompleteQuoteException::class.java) { QuoteDecoder.decode(quote().put("tax_minor", JSONObject.NULL).toString()) }
        // Returns a quote whose overstay policy has one key replaced. The valid policy has 15
        // minutes of grace, a 15-minute block and a 3/2 multiplier, so grace 10 or a 2/1
        // multiplier is refused.
        val policy = { key: String, value: Any -> quote().put("overstay_policy", quote().getJSONObject("overstay_policy").put(key, value)) }
        // Each body breaks one rule: a tax of 70 that no longer fits the total, a negative tax, a
        // driver service fee of 100, a zero overstay block, the unknown period year, a changed
        // policy, a billing rate with the wrong parking, and weekday 8.
        listOf(
            quote().put("tax_minor", 70),
            quote().put("total_minor", 900).put("tax_minor", -100),
            quote().put("driver_service_fee_minor", 100),
            quote().put("overstay_block_minor", 0),
            quote().put("period", "year"),
            policy("grace_minutes", 10),
            policy("rate_multiplier", JSONObject().put("numerator", 2).put("denominator", 1)),
            quote().put("billing_rate", rate(900)),
            quote().put("access_schedule", JSONObject().put("weekly_windows", JSONArray().put(
                JSONObject().put("weekday", 8).put("opens_local", "08:00").put("closes_local", "09:00")))),
        ).forEach { json ->
            assertThrows(json.toString(), IllegalArgumentException::class.java) { QuoteDecoder.decode(json.toString()) }
        }
    }
}

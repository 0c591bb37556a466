/*
 * The quote the booking screen shows and pays is the one QuoteDecoder accepts: a server quote
 * decodes with its amounts and terms, and each inconsistent or unsupported part is refused.
 */
package com.selvalor.android.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QuoteDecoderTest {
    private fun quote() = JSONObject(
        """{"id":"q1","spot_id":"s1","vehicle_id":"v1","period":"day","starts_at":"2030-05-01T15:00:00Z",
        "ends_at":"2030-05-04T15:00:00Z","time_zone":"America/Chicago","currency":"USD","parking_minor":4500,
        "tax_minor":360,"total_minor":4860,"driver_service_fee_minor":0,"host_commission_minor":675,
        "host_processing_fee_minor":171,"host_payout_minor":3654,"booked_hourly_price_minor":400,
        "overstay_block_minor":150,"overstay_policy":{"version":"v1","grace_minutes":15,"block_minutes":15,
        "started_block_charged":true,"rate_multiplier":{"numerator":3,"denominator":2}},
        "billing_rate":{"period":"day","units":3,"unit_price_minor":1500,"parking_minor":4500},
        "cancellation_policy_version":"v1","expires_at":"2030-04-30T15:15:00Z"}""",
    )

    @Test
    fun decodesServerQuoteWithAmountsAndTerms() {
        val decoded = QuoteDecoder.decode(quote().toString())
        val shown = QuotePresentation.fromServer(decoded.amounts)
        assertEquals(listOf(4500L, 360L, 0L, 4860L), listOf(shown.parkingMinor, shown.taxMinor, shown.driverServiceFeeMinor, shown.driverTotalMinor))
        assertEquals("3 days", decoded.billingRate?.quantityLabel)
        assertEquals(
            "$1.50 per started 15-minute block after the 15-minute grace period",
            decoded.overstayDisclosure("$1.50"),
        )
    }

    @Test
    fun refusesIncompleteOrInconsistentQuotes() {
        assertThrows(IncompleteQuoteException::class.java) { QuoteDecoder.decode(quote().put("tax_minor", JSONObject.NULL).toString()) }
        val refused = listOf<(JSONObject) -> Unit>(
            { it.put("tax_minor", 300) },
            { it.put("total_minor", 4000).put("tax_minor", -500) },
            { it.put("driver_service_fee_minor", 99) },
            { it.getJSONObject("overstay_policy").put("grace_minutes", 10) },
            { it.getJSONObject("overstay_policy").getJSONObject("rate_multiplier").put("numerator", 2) },
            { it.put("overstay_block_minor", 0) },
            { it.put("period", "year") },
            { it.getJSONObject("billing_rate").put("units", 2).put("parking_minor", 3000) },
            { it.getJSONObject("billing_rate").put("unit_price_minor", 1400) },
        )
        refused.forEachIndexed { index, change ->
            val raw = quote().also(change).toString()
            assertThrows("case $index", IllegalArgumentException::class.java) { QuoteDecoder.decode(raw) }
        }
    }
}

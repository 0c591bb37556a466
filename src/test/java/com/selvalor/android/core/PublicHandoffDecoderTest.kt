/*
 * Exercises PublicHandoffDecoder's strict parsing of offers, offer pages, orders and checkout
 * responses. Each helper builds a valid JSON body, and each failing case alters one field so that
 * decoding throws IllegalArgumentException. An order is checked against its embedded offer
 * snapshot and against its amount sum. A checkout response is checked against the order id the
 * caller expects and against the shape of its payment route.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PublicHandoffDecoderTest {
    /**
     * Offer fields shared by a full offer and by the snapshot embedded in an order; its id o1
     * matches the order's offer_id.
     */
    private fun snapshot() = JSONObject().put("id", "o1").put("title", "Driveway").put("description", "").put("lat", 37.7).put("lng", -122.4)
    private fun offer() = snapshot().put("price_minor", 1500).put("currency", "USD").put("status", "available")
        .put("created_at", "2025-06-01T12:00:00Z").put("updated_at", "2025-06-01T12:00:00Z")
    /**
     * A valid order, where subtotal 1000 plus tax 80 equals the total of 1080, with one open case
     * that has no customer update.
     */
    private fun order() = JSONObject().put("id", "r1").put("offer_id", "o1").put("buyer_id", "u1").put("seller_id", "u2")
        .put("offer", snapshot()).put("status", "paid").put("subtotal_minor", 1000).put("tax_minor", 80).put("total_minor", 1080)
        .put("currency", "USD").put("created_at", "2025-06-01T12:00:00Z").put("updated_at", "2025-06-01T12:00:00Z")
        .put("payment_status", "succeeded").put("payout_status", "pending").put("refund_status", "none").put("support_hold", false)
        .put("cases", JSONArray().put(JSONObject().put("id", "c1").put("kind", "no_access").put("status", "open")
            .put("description", "").put("created_at", "2025-06-01T12:30:00Z")))

    /**
     * Every failing case in this class must raise IllegalArgumentException specifically, not just
     * any exception.
     */
    private fun fails(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }

    @Test
    fun offersNeedStrictTypesAndBounds() {
        // A walking distance of 150000 meters decodes as null instead of failing the offer, unlike
        // the bad fields below.
        assertNull(PublicHandoffDecoder.decodeOffer(offer().put("walking_meters", 150_000).toString()).walkingMeters)
        // Each of these fails the offer: a fractional or negative price, latitude 91, longitude
        // sent as a string, a blank title, an empty seller id, or a numeric status.
        listOf(offer().put("price_minor", 12.5), offer().put("price_minor", -1), offer().put("lat", 91),
            offer().put("lng", "-122.4"), offer().put("title", " "), offer().put("seller_id", ""), offer().put("status", 1),
        ).forEach { json -> fails { PublicHandoffDecoder.decodeOffer(json.toString()) } }
        // An empty next_cursor fails the page even though its only item is valid.
        fails { PublicHandoffDecoder.decodeOfferPage(JSONObject().put("items", JSONArray().put(offer())).put("next_cursor", "").toString()) }
    }

    @Test
    fun ordersMustAddUpAndMatchTheirOffer() {
        val decoded = PublicHandoffDecoder.decodeOrder(order().toString())
        assertNull(decoded.cases.single().customerUpdate)
        // With no handoff_allowed field present, the order decodes with it set to false.
        assertEquals(false, decoded.handoffAllowed)
        // Each of these fails the order: a total one above the sum, an offer_id that differs from
        // the snapshot's id, booleans sent as strings, or a case missing its fields.
        listOf(order().put("total_minor", 1081), order().put("offer_id", "o2"), order().put("support_hold", "false"),
            order().put("handoff_allowed", "true"), order().put("cases", JSONArray().put(JSONObject().put("id", "c1"))),
        ).forEach { json -> fails { PublicHandoffDecoder.decodeOrder(json.toString()) } }
    }

    @Test
    fun checkoutMustEchoTheOrderAndCarryExactlyOnePaymentRoute() {
        val inApp = JSONObject().put("order_id", "r1").put("payment_intent_client_secret", "pi_secret").put("publishable_key", "pk")
        // The in-app route carries a client secret and a publishable key.
        assertEquals("pi_secret", PublicHandoffDecoder.decodeCheckout(inApp.toString(), "r1").paymentIntentClientSecret)
        val hosted = JSONObject().put("order_id", "r1").put("checkout_url", "https://checkout.stripe.com/c/pay")
        // The hosted route carries only a checkout URL, and its publishable key decodes as empty.
        assertEquals("", PublicHandoffDecoder.decodeCheckout(hosted.toString(), "r1").publishableKey)
        // The echoed order id must equal the one the caller expects, and an empty expected id
        // fails as well.
        fails { PublicHandoffDecoder.decodeCheckout(inApp.toString(), "r2") }
        fails { PublicHandoffDecoder.decodeCheckout(inApp.toString(), "") }
        // Nulling the key on the in-app route, or adding a key to the hosted route, fails, so a
        // response must carry exactly one payment route.
        fails { PublicHandoffDecoder.decodeCheckout(JSONObject(inApp.toString()).put("publishable_key", JSONObject.NULL).toString(), "r1") }
        fails { PublicHandoffDecoder.decodeCheckout(JSONObject(hosted.toString()).put("publishable_key", "pk").toString(), "r1") }
        // A checkout URL on a host other than the accepted one fails.
        fails { PublicHandoffDecoder.decodeCheckout(JSONObject(hosted.toString()).put("checkout_url", "https://evil.example/c").toString(), "r1") }
    }
}

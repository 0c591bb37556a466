/*
 * Replacement for the app's backend (part of ApiServer, used by the tests and the local start): the
 * one-time public handoff market. Sellers offer a spot once; a buyer's claim reserves the offer as an
 * order that is paid only when test code marks it paid (unpaid claims lapse after 30 minutes);
 * cancelling refunds by the order's state; only the buyer of a paid order confirms receipt; either
 * party can open a support case on an order.
 */
package com.selvalor.stub.api

import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal class Offer(
    val id: String, val sellerId: String, val title: String, val description: String, val lat: Double, val lng: Double,
    val priceMinor: Long, val createdAt: Instant,
) {
    var status = "available"
    var updatedAt = createdAt
}

internal class PublicCase(val id: String, val userId: String, val kind: String, val description: String, val createdAt: Instant) {
    var status = "open"
}

internal class Order(val id: String, val offer: Offer, val buyerId: String, val amounts: Amounts, val createdAt: Instant) {
    var status = "payment_due"
    var paymentStatus = "unpaid"
    var refundStatus = "none"
    var payoutStatus = "not_eligible"
    var paidAt: Instant? = null
    var handoffConfirmedAt: Instant? = null
    var payoutEligibleAt: Instant? = null
    var checkoutUrl: String? = null
    var expiresAt: Instant = createdAt + CLAIM_TTL
    var updatedAt = createdAt
    val cases = ArrayList<PublicCase>()
}

private val CLAIM_TTL = Duration.ofMinutes(30)
private val CASE_KINDS = setOf("handoff_not_received", "location_unavailable", "payment_issue", "other")

private fun offerJson(offer: Offer, from: Pair<Double, Double>? = null) = JSONObject()
    .put("id", offer.id).put("seller_id", offer.sellerId).put("title", offer.title).put("description", offer.description)
    .put("lat", offer.lat).put("lng", offer.lng).put("price_minor", offer.priceMinor).put("currency", "USD").put("status", offer.status)
    .put("created_at", ts(offer.createdAt)).put("updated_at", ts(offer.updatedAt))
    .put("walking_meters", from?.let { (meters(it.first, it.second, offer.lat, offer.lng) * 1.3).roundToInt() })

/** The order as [viewer] sees it: the seller also gets the fee split, each party only their own cases. */
private fun orderJson(order: Order, viewer: String): JSONObject {
    val offer = order.offer
    val json = JSONObject()
        .put("id", order.id).put("offer_id", offer.id).put("buyer_id", order.buyerId).put("seller_id", offer.sellerId)
        .put("offer", JSONObject().put("id", offer.id).put("title", offer.title).put("description", offer.description).put("lat", offer.lat).put("lng", offer.lng))
        .put("status", order.status).put("payment_status", order.paymentStatus).put("payout_status", order.payoutStatus).put("refund_status", order.refundStatus)
        .put("subtotal_minor", order.amounts.parking).put("tax_minor", order.amounts.tax).put("total_minor", order.amounts.total).put("currency", "USD")
        .put("paid_at", order.paidAt?.let(::ts)).put("handoff_confirmed_at", order.handoffConfirmedAt?.let(::ts))
        .put("payout_eligible_at", order.payoutEligibleAt?.let(::ts)).put("payment_timing", "before_handoff")
        .put("handoff_allowed", order.status == "paid" && order.handoffConfirmedAt == null)
        .put("support_hold", order.cases.any { it.status == "open" })
        .put("cases", JSONArray(order.cases.filter { it.userId == viewer }.map { caseJson(it) }))
        .put("expires_at", if (order.status.startsWith("payment_")) ts(order.expiresAt) else null)
        .put("created_at", ts(order.createdAt)).put("updated_at", ts(order.updatedAt))
    if (viewer == offer.sellerId) {
        json.put("commission_minor", order.amounts.commission).put("processing_fee_minor", order.amounts.processing).put("seller_payout_minor", order.amounts.payout)
    }
    return json
}

private fun caseJson(case: PublicCase) = JSONObject()
    .put("id", case.id).put("kind", case.kind).put("status", case.status).put("description", case.description)
    .put("customer_update", "We received your request and will reply by email.").put("created_at", ts(case.createdAt))

/** Ends an order; the offer it reserved is offered again unless the seller withdrew it. */
private fun Order.close(now: Instant, payment: String, refund: String) {
    status = "cancelled"
    paymentStatus = payment
    refundStatus = refund
    updatedAt = now
    if (offer.status == "claimed") offer.status = "available".also { offer.updatedAt = now }
}

internal fun ApiServer.expireOrders(now: Instant) = orders.values
    .filter { it.status.startsWith("payment_") && !now.isBefore(it.expiresAt) }
    .forEach { it.close(now, "expired", "none") }

internal fun ApiServer.payOrder(id: String, now: Instant) {
    val order = orders[id] ?: error("There is no public order $id")
    check(order.status == "payment_pending") { "Order $id is ${order.status}; only an order in checkout can be paid" }
    order.status = "paid"
    order.paymentStatus = "paid"
    order.payoutStatus = "awaiting_handoff"
    order.paidAt = now
    order.updatedAt = now
}

private fun Call.party(orders: Map<String, Order>) =
    orders[param("id")]?.takeIf { it.buyerId == me.id || it.offer.sellerId == me.id } ?: notFound("This order")

private fun Call.buyer(orders: Map<String, Order>, action: String) =
    party(orders).also { if (it.buyerId != me.id) fail(403, "forbidden", "Only the buyer can $action.") }

internal fun ApiServer.publicRoutes(): List<Route> = listOf(
    route("GET", "/v1/public-offers", auth = false) { c ->
        val (lat, lng, radius) = c.query.area()
        val near = offers.values.filter { it.status == "available" }.map { it to meters(lat, lng, it.lat, it.lng) }
            .filter { it.second <= radius }.sortedBy { it.second }.map { it.first }
        ok(page(near, c.query["cursor"], 10) { offerJson(it, lat to lng) })
    },
    route("GET", "/v1/public-offers/{id}", auth = false) { c ->
        ok(offerJson(offers[c.param("id")]?.takeIf { it.status != "withdrawn" } ?: notFound("This offer")))
    },
    route("GET", "/v1/me/public-offers") { c ->
        ok(page(offers.values.filter { it.sellerId == c.me.id }.sortedByDescending { it.createdAt }, c.query["cursor"], 10) { offerJson(it) })
    },
    route("POST", "/v1/public-offers") { c ->
        c.requireVerified()
        val body = c.body
        val price = body.integer("price_minor").also { if (it !in 50..99_999_999) invalid("Enter \$0.50 to \$999,999.99.") }
        if (body.text("currency", 3) != "USD") invalid("Only USD prices are supported.")
        val offer = Offer(newId(), c.me.id, body.text("title", 120), body.text("description", 2000),
            body.number("lat", -90.0..90.0), body.number("lng", -180.0..180.0), price, c.now)
        offers[offer.id] = offer
        ok(offerJson(offer), 201)
    },
    route("PATCH", "/v1/public-offers/{id}") { c ->
        val offer = offers[c.param("id")]?.takeIf { it.sellerId == c.me.id } ?: notFound("This offer")
        if (c.body.opt("status") != "withdrawn") invalid("Only status withdrawn can be set.")
        if (offer.status != "withdrawn") {
            val active = orders.values.firstOrNull { it.offer === offer && it.status != "cancelled" }
            if (active != null && !active.status.startsWith("payment_")) fail(409, "offer_unavailable", "A buyer has paid for this offer; it can't be withdrawn.")
            offer.status = "withdrawn"
            offer.updatedAt = c.now
            active?.close(c.now, "canceled", "none")
        }
        ok(offerJson(offer))
    },
    route("POST", "/v1/public-offers/{id}/claim") { c ->
        c.requireVerified()
        val offer = offers[c.param("id")]?.takeIf { it.status != "withdrawn" } ?: notFound("This offer")
        if (offer.sellerId == c.me.id) fail(409, "self_purchase", "You can't buy your own offer.")
        if (offer.status != "available") fail(409, "offer_unavailable", "This offer is no longer available.")
        val order = Order(newId(), offer, c.me.id, amounts(offer.priceMinor, null), c.now).also { orders[it.id] = it }
        offer.status = "claimed"
        offer.updatedAt = c.now
        ok(orderJson(order, c.me.id), 201)
    },
    route("GET", "/v1/public-orders") { c ->
        val mine = orders.values.filter { it.buyerId == c.me.id || it.offer.sellerId == c.me.id }.sortedByDescending { it.createdAt }
        ok(page(mine, c.query["cursor"], 10) { orderJson(it, c.me.id) })
    },
    route("GET", "/v1/public-orders/{id}") { c -> ok(orderJson(c.party(orders), c.me.id)) },
    // Unpaid: nothing to refund. Paid and not yet received: full refund. Received: no longer cancellable.
    route("POST", "/v1/public-orders/{id}/cancel") { c ->
        val order = c.buyer(orders, "cancel this order")
        when {
            order.status == "cancelled" -> Unit
            order.status.startsWith("payment_") -> order.close(c.now, "canceled", "none")
            order.handoffConfirmedAt == null -> order.close(c.now, "refunded", "succeeded").also { order.payoutStatus = "not_eligible" }
            else -> fail(409, "cancellation_unavailable", "Receipt was confirmed; open a support request instead.")
        }
        ok(orderJson(order, c.me.id))
    },
    route("POST", "/v1/public-orders/{id}/handoff") { c ->
        if (c.body.opt("confirmed") != true) invalid("Set confirmed to true to confirm receipt.")
        val order = c.buyer(orders, "confirm receipt")
        if (order.status != "paid") fail(409, "payment_required", "One-time payment is required before receiving the spot.")
        if (order.handoffConfirmedAt == null) {
            order.handoffConfirmedAt = c.now
            order.payoutEligibleAt = maxOf(order.paidAt!!.plus(Duration.ofHours(24)), c.now)
            order.payoutStatus = "pending"
            order.updatedAt = c.now
        }
        ok(orderJson(order, c.me.id))
    },
    route("POST", "/v1/public-orders/{id}/checkout") { c ->
        c.requireVerified()
        val order = c.buyer(orders, "pay for this order")
        if (order.status == "paid") fail(409, "payment_not_required", "This order is already paid.")
        if (!order.status.startsWith("payment_")) fail(409, "offer_unavailable", "This order was cancelled.")
        order.status = "payment_pending"
        order.paymentStatus = "processing"
        order.expiresAt = c.now + CLAIM_TTL
        order.updatedAt = c.now
        // Stripe creates a real Checkout Session and its address on its own servers, but this
        // address is assembled locally, so no Stripe session stands behind it and opening it
        // cannot pay the order; only payOrder does.
        val url = order.checkoutUrl ?: "https://checkout.stripe.com/c/pay/cs_test_${token()}".also { order.checkoutUrl = it }
        ok(JSONObject().put("order_id", order.id).put("checkout_url", url).put("status", order.status))
    },
    route("POST", "/v1/public-orders/{id}/cases") { c ->
        val order = c.party(orders)
        val kind = c.body.text("kind", 40).also { if (it !in CASE_KINDS) invalid("kind must be handoff_not_received, location_unavailable, payment_issue or other.") }
        val description = c.body.text("description", 2000)
        if (order.cases.any { it.userId == c.me.id && it.status == "open" }) fail(409, "case_exists", "You already have an open request for this order.")
        val case = PublicCase(newId(), c.me.id, kind, description, c.now).also { order.cases += it }
        order.updatedAt = c.now
        ok(caseJson(case).put("order_id", order.id), 201)
    },
)

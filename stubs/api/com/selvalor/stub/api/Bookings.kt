/*
 * Replacement for the app's backend (part of ApiServer, used by the tests and the local start): the
 * booking flow. Quotes are priced from the spot's period prices and the length asked; a hold makes
 * the booking and blocks the spot until it expires; checkout answers with a hosted payment route
 * (or the in-app one when inAppPayments is set), and the booking is confirmed only when test code
 * marks the payment paid. Then come the driver's bookings, cancellation with the refund its
 * policy gives, check-in inside the booked time, reviews after the end, the parking pass and the
 * notices made from the bookings held.
 */
package com.selvalor.stub.api

import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

internal class Amounts(val parking: Long, val tax: Long, val commission: Long, val processing: Long, val rate: JSONObject?) {
    val total = parking + tax
    val payout = maxOf(0, parking - commission - processing)
}

internal class Quote(
    val id: String, val userId: String, val spot: Spot, val vehicle: JSONObject, val period: String, val start: Instant, val end: Instant,
    val amounts: Amounts, val windows: List<Pair<Instant, Instant>>, val extensionOf: String?, val expiresAt: Instant,
) {
    var used = false
}

internal class Booking(val id: String, val quote: Quote, val holdExpiresAt: Instant, val createdAt: Instant) {
    var status = "hold_active"
    var checkoutUrl: String? = null
    var paidAt: Instant? = null
    var checkedInAt: Instant? = null
    var rating: Int? = null
    var cancellation: JSONObject? = null
    val driverId get() = quote.userId
    val spot get() = quote.spot
    val start get() = quote.start
    val end get() = quote.end

    fun blocks() = status == "hold_active" || status == "payment_pending" || status == "confirmed"
}

private val HOLD_TTL = Duration.ofMinutes(15)
private val QUOTE_TTL = Duration.ofMinutes(15)
private const val HOST_COMMISSION_PERCENT = 15
private const val PROCESSING_FEE_PERCENT = 3

/**
 * Tax on parking at the data file's rate; of the pre-tax parking amount SelvaLor keeps a commission
 * and a processing fee (rounded alike, as the app's texts state), the host the rest.
 */
internal fun ApiServer.amounts(parking: Long, rate: JSONObject?): Amounts {
    val tax = (parking * taxPercent + 50) / 100
    return Amounts(parking, tax, (parking * HOST_COMMISSION_PERCENT + 50) / 100, (parking * PROCESSING_FEE_PERCENT + 50) / 100, rate)
}

internal fun overstayPolicy(): JSONObject = JSONObject()
    .put("version", "v1").put("grace_minutes", 15).put("block_minutes", 15).put("started_block_charged", true)
    .put("rate_multiplier", JSONObject().put("numerator", 3).put("denominator", 2))

/** A started 15-minute block after the grace period costs 3/2 of the booked hourly price for a quarter hour. */
private fun blockPrice(spot: Spot) = ceilDiv(spot.overstayHourly * 3, 8)

internal fun ApiServer.advanceBookings(now: Instant) = bookings.values.forEach {
    if ((it.status == "hold_active" || it.status == "payment_pending") && !now.isBefore(it.holdExpiresAt)) it.status = "hold_expired"
    if (it.status == "confirmed" && !now.isBefore(it.end)) it.status = "completed"
}

internal fun ApiServer.payBooking(id: String, now: Instant) {
    val booking = bookings[id] ?: error("There is no booking $id")
    check(booking.status == "payment_pending") { "Booking $id is ${booking.status}; only a booking in checkout can be paid" }
    booking.status = "confirmed"
    booking.paidAt = now
}

/**
 * GET /v1/bookings/{id} is read by the driver's and by the host's decoder; each role gets its
 * fields, and the address and access instructions only once the booking is confirmed.
 */
internal fun bookingJson(booking: Booking, driver: Boolean, host: Boolean): JSONObject {
    val quote = booking.quote
    val spot = booking.spot
    val confirmed = booking.status == "confirmed" || booking.status == "completed"
    val json = JSONObject()
        .put("id", booking.id).put("spot_id", spot.id).put("vehicle_id", quote.vehicle.getString("id")).put("period", quote.period)
        .put("status", booking.status).put("starts_at", ts(booking.start)).put("ends_at", ts(booking.end)).put("time_zone", spot.zone.id)
        .put("parking_minor", quote.amounts.parking).put("tax_minor", quote.amounts.tax).put("total_minor", quote.amounts.total).put("currency", "USD")
        .put("cancellation_policy_version", spot.policy).put("extension_of", quote.extensionOf).put("created_at", ts(booking.createdAt))
        .put("access_windows", JSONArray(quote.windows.map { JSONObject().put("starts_at", ts(it.first)).put("ends_at", ts(it.second)) }))
        .put("spot", JSONObject().put("id", spot.id).put("public_name", spot.publicName).put("area_position", spot.areaPosition).put("access_preview", spot.accessPreview))
    if (confirmed) json.put("exact_address", spot.property.address).put("private_access_instructions", spot.privateInstructions.ifBlank { null })
    booking.cancellation?.let { json.put("refund_minor", it.getLong("refund_minor")).put("refund_status", it.getString("refund_status")) }
    if (driver) json.put("checked_in_at", booking.checkedInAt?.let(::ts)).put("hold_expires_at", ts(booking.holdExpiresAt))
    if (host) {
        json.put("host_commission_minor", quote.amounts.commission).put("host_processing_fee_minor", quote.amounts.processing)
            .put("host_payout_minor", quote.amounts.payout)
        if (confirmed) json.put("vehicle", JSONObject(quote.vehicle, arrayOf("plate", "issuing_state", "vehicle_type", "make", "model", "color")))
    }
    return json
}

private fun Call.driverBooking(bookings: Map<String, Booking>) =
    bookings[param("id")]?.takeIf { it.driverId == me.id } ?: notFound("This reservation")

private fun refund(booking: Booking, now: Instant): Long =
    if (now.isAfter(booking.start.minus(Duration.ofHours(POLICIES.getValue(booking.spot.policy).hoursBefore)))) 0 else booking.quote.amounts.total

private fun reviewable(booking: Booking, now: Instant) =
    (booking.status == "confirmed" || booking.status == "completed") && !now.isBefore(booking.end)

/** The notices of one booking: confirmed or cancelled, and the overstay terms near the end of a stay checked into. */
private fun notices(booking: Booking, now: Instant): List<JSONObject> {
    val spot = booking.spot
    val name = spot.publicName ?: spot.property.street
    val time = DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(spot.zone)
    fun notice(id: String, kind: String, title: String, message: String, dueAt: Instant) = JSONObject()
        .put("id", "$id-${booking.id}").put("booking_id", booking.id).put("kind", kind).put("title", title).put("message", message)
        .put("due_at", ts(dueAt)).put("ends_at", ts(booking.end)).put("created_at", ts(booking.createdAt))
        .put("booked_hourly_price_minor", spot.overstayHourly).put("overstay_block_minor", blockPrice(spot))
        .put("overstay_block_minutes", 15).put("currency", "USD")
    val list = ArrayList<JSONObject>()
    when (booking.status) {
        "confirmed", "completed" -> list += notice("booking-confirmed", "booking", "Reservation confirmed", "Your reservation at $name is confirmed for ${time.format(booking.start)} to ${time.format(booking.end)}.", booking.start)
        "cancelled" -> list += notice("booking-cancelled", "booking", "Reservation cancelled", "Your reservation at $name for ${time.format(booking.start)} was cancelled.", booking.start)
    }
    if (booking.checkedInAt != null && !now.isBefore(booking.end.minus(Duration.ofMinutes(30))) && now.isBefore(booking.end.plus(Duration.ofHours(12)))) {
        list += notice("overstay", "overstay", "Parking ends soon", "Your parking at $name ends at ${time.format(booking.end)}. After the 15-minute grace period each started 15-minute block is charged.", booking.end.plus(Duration.ofMinutes(15)))
    }
    return list
}

internal fun ApiServer.bookingRoutes(): List<Route> = listOf(
    route("POST", "/v1/quotes") { c ->
        c.requireVerified()
        val body = c.body
        val spot = spots[body.text("spot_id", 100)]?.takeIf { it.status == "published" } ?: notFound("This spot")
        val vehicle = c.me.vehicles.firstOrNull { it.getString("id") == body.text("vehicle_id", 100) } ?: notFound("This vehicle")
        if (spot.vehicleTypes?.contains(vehicle.getString("vehicle_type")) == false) fail(409, "spot_unavailable", "This spot does not accept that vehicle type.")
        val base = body.optText("extension_of", 100)?.let { id ->
            bookings[id]?.takeIf { it.driverId == c.me.id && it.spot === spot && it.status == "confirmed" } ?: notFound("The reservation to extend")
        }
        val stay = readStay(body.opt("period") as? String, body.opt("starts_at") as? String, body.opt("duration_minutes")?.toString(), body.opt("units")?.toString(), c.now)
        if (base != null && stay.start != base.end) invalid("An extension starts when the reservation ends.")
        val end = stay.end(spot.zone)
        val price = spot.price(stay, !body.isNull("rate_selection")) ?: fail(409, "spot_unavailable", "This spot is not offered for that period.")
        val windows = accessWindows(spot, stay.period, stay.start, end) ?: fail(409, "spot_unavailable", "This spot is not available for that time.")
        val quote = Quote(newId(), c.me.id, spot, vehicle, stay.period, stay.start, end, amounts(price.parking, price.rate), windows, base?.id, c.now + QUOTE_TTL)
        quotes[quote.id] = quote
        val a = quote.amounts
        ok(JSONObject()
            .put("id", quote.id).put("spot_id", spot.id).put("vehicle_id", vehicle.getString("id")).put("period", stay.period)
            .put("starts_at", ts(stay.start)).put("ends_at", ts(end)).put("time_zone", spot.zone.id).put("currency", "USD")
            .put("parking_minor", a.parking).put("tax_minor", a.tax).put("total_minor", a.total).put("driver_service_fee_minor", 0)
            .put("host_commission_minor", a.commission).put("host_processing_fee_minor", a.processing).put("host_payout_minor", a.payout)
            .put("booked_hourly_price_minor", spot.overstayHourly).put("overstay_block_minor", blockPrice(spot)).put("overstay_policy", overstayPolicy())
            .put("billing_rate", a.rate).put("cancellation_policy_version", spot.policy).put("expires_at", ts(quote.expiresAt))
            .put("extension_of", quote.extensionOf), 201)
    },
    route("POST", "/v1/holds") { c ->
        c.requireVerified()
        val quote = quotes[c.body.text("quote_id", 100)]?.takeIf { it.userId == c.me.id } ?: notFound("This quote")
        if (quote.used || !c.now.isBefore(quote.expiresAt)) fail(409, "hold_expired", "This price is no longer held. Request a new quote.")
        if (accessWindows(quote.spot, quote.period, quote.start, quote.end) == null) {
            fail(409, "spot_unavailable", "This spot was just reserved for that time.")
        }
        quote.used = true
        val booking = Booking(newId(), quote, c.now + HOLD_TTL, c.now).also { bookings[it.id] = it }
        ok(JSONObject().put("id", booking.id).put("booking_id", booking.id).put("status", booking.status).put("expires_at", ts(booking.holdExpiresAt)), 201)
    },
    route("POST", "/v1/holds/{id}/checkout") { c ->
        val booking = c.driverBooking(bookings)
        when (booking.status) {
            "hold_active", "payment_pending" -> Unit
            "hold_expired" -> fail(409, "hold_expired", "The hold on this spot has ended. Request a new quote.")
            "confirmed", "completed" -> fail(409, "already_paid", "This reservation is already paid.")
            else -> fail(409, "spot_unavailable", "This reservation can no longer be paid.")
        }
        booking.status = "payment_pending"
        val url = booking.checkoutUrl ?: "https://checkout.stripe.com/c/pay/cs_test_${token()}".also { booking.checkoutUrl = it }
        val route = if (!inAppPayments) JSONObject().put("checkout_url", url) else JSONObject()
            .put("payment_intent_client_secret", "pi_${booking.id.filter(Char::isLetterOrDigit)}_secret_${token().filter(Char::isLetterOrDigit)}")
            .put("publishable_key", "pk_test_selvalor")
        ok(route.put("booking_id", booking.id).put("status", booking.status).put("expires_at", ts(booking.holdExpiresAt)))
    },
    route("GET", "/v1/bookings") { c ->
        val mine = bookings.values.filter { it.driverId == c.me.id }.sortedByDescending { it.start }
        ok(page(mine, c.query["cursor"], 10) { bookingJson(it, driver = true, host = false) })
    },
    route("GET", "/v1/bookings/{id}") { c ->
        val booking = bookings[c.param("id")] ?: notFound("This reservation")
        val driver = booking.driverId == c.me.id
        val host = booking.spot.property.ownerId == c.me.id && booking.status != "hold_expired"
        if (!driver && !host) notFound("This reservation")
        ok(bookingJson(booking, driver, host))
    },
    route("POST", "/v1/bookings/{id}/cancel") { c ->
        val booking = c.driverBooking(bookings)
        val done = booking.cancellation ?: run {
            val refund = when {
                booking.status == "hold_active" || booking.status == "payment_pending" -> 0L
                booking.status == "confirmed" && c.now.isBefore(booking.end) -> refund(booking, c.now)
                else -> fail(409, "cancellation_unavailable", "This reservation can no longer be cancelled.")
            }
            booking.status = "cancelled"
            JSONObject().put("booking_id", booking.id).put("status", "cancelled").put("refund_minor", refund).put("currency", "USD")
                .put("refund_status", if (refund > 0) "succeeded" else "none").put("cancelled_at", ts(c.now))
                .also { booking.cancellation = it }
        }
        ok(done)
    },
    // What cancelling now would give, or the cancellation made.
    route("GET", "/v1/bookings/{id}/cancellation") { c ->
        val booking = c.driverBooking(bookings)
        val open = booking.status == "confirmed" || booking.status == "hold_active" || booking.status == "payment_pending"
        ok(booking.cancellation ?: JSONObject().put("booking_id", booking.id).put("status", booking.status).put("cancellable", open)
            .put("refund_minor", if (booking.status == "confirmed") refund(booking, c.now) else 0).put("currency", "USD")
            .put("refund_status", "not_requested").put("cancellation_policy_version", booking.spot.policy))
    },
    route("POST", "/v1/bookings/{id}/check-in") { c ->
        val booking = c.driverBooking(bookings)
        if (booking.status != "confirmed") fail(409, "check_in_unavailable", "Only confirmed reservations can be checked in.")
        if (c.now.isBefore(booking.start)) fail(409, "check_in_unavailable", "Check-in opens when the reservation starts.")
        val at = booking.checkedInAt ?: c.now.also { booking.checkedInAt = it }
        ok(JSONObject().put("booking_id", booking.id).put("checked_in_at", ts(at)))
    },
    route("GET", "/v1/bookings/{id}/review") { c ->
        val booking = c.driverBooking(bookings).takeIf { reviewable(it, c.now) } ?: notFound("A review for this reservation")
        ok(JSONObject().put("booking_id", booking.id).put("rating", booking.rating ?: JSONObject.NULL))
    },
    route("PUT", "/v1/bookings/{id}/review") { c ->
        val rating = (c.body.opt("rating") as? Int)?.takeIf { it in 1..5 } ?: invalid("rating must be 1 to 5.")
        val booking = c.driverBooking(bookings).takeIf { reviewable(it, c.now) } ?: notFound("A review for this reservation")
        val spot = booking.spot
        booking.rating?.let { spot.ratingTotal -= it; spot.ratingCount-- }
        booking.rating = rating
        spot.ratingTotal += rating
        spot.ratingCount++
        ok(JSONObject().put("booking_id", booking.id).put("rating", rating))
    },
    route("GET", "/v1/bookings/{id}/parking-pass") { c ->
        val booking = c.driverBooking(bookings)
        if (booking.status != "confirmed") fail(409, "pass_unavailable", "A parking pass is available for confirmed reservations until they end.")
        val spot = booking.spot
        ok(JSONObject()
            .put("id", booking.id).put("status", booking.status).put("address", spot.property.address)
            .put("starts_at", ts(booking.start)).put("ends_at", ts(booking.end)).put("time_zone", spot.zone.id)
            .put("photo_urls", JSONArray(spot.photos.map(::publicPhoto))).put("public_name", spot.publicName)
            .put("private_access_instructions", spot.privateInstructions.ifBlank { null })
            .put("vehicle", JSONObject(booking.quote.vehicle, arrayOf("plate", "issuing_state"))))
    },
    route("GET", "/v1/notifications") { c ->
        val items = bookings.values.filter { it.driverId == c.me.id }.sortedByDescending { it.createdAt }.flatMap { notices(it, c.now) }
        ok(page(items, c.query["cursor"], 10) { it })
    },
)

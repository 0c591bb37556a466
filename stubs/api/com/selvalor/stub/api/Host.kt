/*
 * Replacement for the app's backend (part of ApiServer, used by the tests and the local start): the
 * host's side. Properties (address checked, located from the address table, waiting for review) and
 * their public pin; spots, which start as drafts waiting for SelvaLor's review and so are never
 * searchable here; their photos, weekly availability and private instructions; the payout account,
 * which only gets an onboarding link (payouts belong to a billing service, so it does not become
 * ready); and the bookings drivers made on the host's spots.
 */
package com.selvalor.stub.api

import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private fun propertyJson(property: Property) = JSONObject()
    .put("id", property.id).put("exact_address", property.address).put("street_address", property.street)
    .put("city", property.city).put("state_code", property.state).put("postal_code", property.postal).put("time_zone", property.zone.id)
    .put("review_status", property.reviewStatus).put("address_eligible", property.eligible)
    .put("address_eligibility_reason", if (property.eligible) JSONObject.NULL else "SelvaLor reviews new addresses before spots can be published.")
    .put("payout_ready", false).put("public_pin_confirmed", property.pinConfirmed)
    .put("exact_location", property.lat?.let { JSONObject().put("lat", it).put("lng", property.lng) }).put("created_at", ts(property.createdAt))

private fun hostSpotJson(spot: Spot) = JSONObject()
    .put("id", spot.id).put("property_id", spot.property.id).put("status", spot.status)
    .put("review_status", if (spot.status == "published") "approved" else "pending_review")
    .put("public_name", spot.publicName).put("area_position", spot.areaPosition).put("access_type", spot.accessType)
    .put("access_preview", spot.accessPreview).put("host_rules", spot.hostRules).put("private_access_instructions", spot.privateInstructions)
    .put("currency", "USD").put("overstay_hourly_price_minor", spot.overstayHourly)
    .put("hourly_price_minor", spot.prices["hour"]).put("daily_price_minor", spot.prices["day"])
    .put("weekly_price_minor", spot.prices["week"]).put("monthly_price_minor", spot.prices["month"])
    .put("dimensions", spot.dimensions).put("vehicle_limits", spot.vehicleTypes?.let { JSONObject().put("permitted_vehicle_types", JSONArray(it)) })
    .put("photo_urls", JSONArray(spot.photos)).put("time_zone", spot.zone.id).put("created_at", ts(spot.createdAt))

private fun availabilityJson(spot: Spot) = JSONObject(spot.availability.toString()).put("spot_id", spot.id).put("time_zone", spot.zone.id)

private fun Call.ownProperty(properties: Map<String, Property>, id: String = param("id")) =
    properties[id]?.takeIf { it.ownerId == me.id } ?: notFound("This property")

private fun Call.ownSpot(spots: Map<String, Spot>) = spots[param("id")]?.takeIf { it.property.ownerId == me.id } ?: notFound("This spot")

internal fun ApiServer.hostRoutes(): List<Route> = listOf(
    route("GET", "/v1/host/properties") { c ->
        ok(page(properties.values.filter { it.ownerId == c.me.id }, c.query["cursor"], 20) { propertyJson(it) })
    },
    route("POST", "/v1/host/properties") { c ->
        c.requireVerified()
        val body = c.body
        val street = body.text(body.firstKey("street_address", "exact_address"), 200)
        val city = body.text("city", 100)
        val state = body.text(body.firstKey("state_code", "state"), 2).uppercase().also { if (!Regex("[A-Z]{2}").matches(it)) invalid("Use the two-letter state code.") }
        val postal = body.text("postal_code", 10).also { if (!Regex("[0-9]{5}(-[0-9]{4})?").matches(it)) invalid("Use a 5-digit ZIP code.") }
        val zone = runCatching { ZoneId.of(body.text("time_zone", 60)) }.getOrNull() ?: invalid("time_zone is not a known time zone.")
        if (body.opt(body.firstKey("authority_confirmed", "authority", "has_authority")) != true) invalid("Confirm that you may list parking at this address.")
        val found = addresses.firstOrNull {
            it.getString("street_address").equals(street, ignoreCase = true) && it.getString("postal_code") == postal.take(5)
        }?.let { it.getDouble("latitude") to it.getDouble("longitude") }
        val property = Property(newId(), c.me.id, street, city, state, postal, zone, found, c.now).also { properties[it.id] = it }
        ok(propertyJson(property), 201)
    },
    // The pin must be confirmed and, where the address is known, lie within 300 m of it.
    route("PATCH", "/v1/host/properties/{id}/public-pin") { c ->
        val property = c.ownProperty(properties)
        val body = c.body
        val lat = body.number(body.firstKey("lat", "latitude"), -90.0..90.0)
        val lng = body.number(body.firstKey("lng", "longitude"), -180.0..180.0)
        if (body.opt(body.firstKey("confirmed_accurate", "confirmed")) != true) invalid("Confirm that the pin marks the exact driveway point.")
        property.found?.let { (foundLat, foundLng) -> if (meters(lat, lng, foundLat, foundLng) > 300) invalid("The pin must be within 300 m of the address.") }
        property.lat = lat
        property.lng = lng
        property.pinConfirmed = true
        ok(propertyJson(property))
    },
    route("GET", "/v1/host/spots") { c ->
        ok(page(spots.values.filter { it.property.ownerId == c.me.id }, c.query["cursor"], 20, render = ::hostSpotJson))
    },
    route("POST", "/v1/host/spots") { c ->
        c.requireVerified()
        val property = c.ownProperty(properties, c.body.text("property_id", 100))
        val spot = Spot(newId(), property, c.now).apply { readDraft(c.body) }
        spots[spot.id] = spot
        ok(hostSpotJson(spot), 201)
    },
    route("PATCH", "/v1/host/spots/{id}") { c ->
        val spot = c.ownSpot(spots)
        val instructions = c.body.text("private_access_instructions", 2000)
        if (spot.status != "draft") fail(409, "spot_not_editable", "Private access instructions can be changed while the spot is a draft.")
        spot.privateInstructions = instructions
        ok(hostSpotJson(spot))
    },
    route("GET", "/v1/host/spots/{id}/availability") { c -> ok(availabilityJson(c.ownSpot(spots))) },
    // The whole document is kept (unknown fields too); the weekly windows are checked as the app checks them.
    route("PUT", "/v1/host/spots/{id}/availability") { c ->
        val spot = c.ownSpot(spots)
        val doc = JSONObject(c.body.toString()).apply { remove("spot_id"); remove("time_zone") }
        weeklyWindows(doc.optJSONArray("weekly_windows") ?: invalid("weekly_windows must be a list."))
        if (doc.optJSONArray("date_overrides") == null || doc.optJSONArray("blocked_intervals") == null) invalid("date_overrides and blocked_intervals must be lists.")
        spot.availability = doc
        ok(availabilityJson(spot))
    },
    route("PUT", "/v1/host/spots/{id}/photos") { c ->
        val spot = c.ownSpot(spots)
        spot.photos = ownMedia(c.body.optJSONArray("photo_ids"), c.me.id, "listing", 12).map { "/v1/media/$it" }
        ok(hostSpotJson(spot))
    },
    route("GET", "/v1/host/bookings") { c ->
        val mine = bookings.values.filter { it.spot.property.ownerId == c.me.id && it.status != "hold_expired" }.sortedByDescending { it.start }
        ok(page(mine, c.query["cursor"], 20) { bookingJson(it, driver = it.driverId == c.me.id, host = true) })
    },
    route("GET", "/v1/host/payout-account") { c ->
        ok(JSONObject().put("status", c.me.payoutStatus).put("payouts_enabled", false))
    },
    route("POST", "/v1/host/payout-account/onboarding") { c ->
        if (c.me.payoutStatus == "not_started") c.me.payoutStatus = "onboarding_started"
        val account = "acct_" + sha256(c.me.id).take(16)
        // The address is assembled here from a hash of the user id and token(), whereas Stripe
        // issues real onboarding links through its API for an existing account, so this address
        // does not lead to a working Stripe onboarding page.
        ok(JSONObject().put("url", "https://connect.stripe.com/setup/e/$account/${token()}").put("status", c.me.payoutStatus)
            .put("expires_at", ts(c.now.plusSeconds(300))))
    },
)

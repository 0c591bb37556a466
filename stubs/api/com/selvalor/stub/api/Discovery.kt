/*
 * Replacement for the app's backend (part of ApiServer, used by the tests and the local start):
 * the published spots and the address table read from the data files (stubs/api/data), spot search
 * by distance within the radius asked, priced for the period and length asked and offered only where
 * the weekly windows and the bookings held allow; spot details, address lookup, and the public
 * listing photos of https://listings.example (the seeded ones tiny PNGs held as the host's media).
 */
package com.selvalor.stub.api

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal class Property(
    val id: String, val ownerId: String, val street: String, val city: String, val state: String, val postal: String,
    val zone: ZoneId, val found: Pair<Double, Double>?, val createdAt: Instant,
) {
    var lat = found?.first
    var lng = found?.second
    var reviewStatus = "pending_review"
    var eligible = false
    var pinConfirmed = false
    val address get() = "$street, $city, $state $postal"
}

internal class Spot(val id: String, val property: Property, val createdAt: Instant) {
    var status = "draft"
    var publicName: String? = null
    var areaPosition = ""
    var accessType = ""
    var accessPreview = ""
    var hostRules = ""
    var prices = mapOf<String, Long>()
    var overstayHourly = 0L
    var dimensions: JSONObject? = null
    var vehicleTypes: List<String>? = null
    var privateInstructions = ""
    var availability: JSONObject = JSONObject().put("weekly_windows", JSONArray()).put("date_overrides", JSONArray()).put("blocked_intervals", JSONArray())
    /** /v1/media/<id> refs of the seeded or uploaded photos (https://listings.example/v1/media/<id> in public). */
    var photos = listOf<String>()
    var policy = "v1"
    var ratingTotal = 0.0
    var ratingCount = 0
    val zone: ZoneId get() = property.zone
}

/** A cancellation policy: a full refund up to [hoursBefore] hours before the start, none after. */
internal class Policy(val hoursBefore: Long, val terms: String)

internal val POLICIES = mapOf(
    "v1" to Policy(6, "Cancel at least 6 hours before your reservation starts for a full refund. After that, cancelling ends the reservation without a refund."),
)

internal val PERIODS = listOf("hour", "day", "week", "month")

/** A requested stay: [minutes] for hourly stays, [units] of the period otherwise. */
internal class Stay(val period: String, val start: Instant, val minutes: Int, val units: Int) {
    fun end(zone: ZoneId): Instant = when (period) {
        "hour" -> start.plusSeconds(minutes * 60L)
        "day" -> start.atZone(zone).plusDays(units.toLong()).toInstant()
        "week" -> start.atZone(zone).plusWeeks(units.toLong()).toInstant()
        else -> start.atZone(zone).plusMonths(units.toLong()).toInstant()
    }
}

internal fun readStay(period: String?, startsAt: String?, minutes: String?, units: String?, now: Instant): Stay {
    if (period !in PERIODS) invalid("period must be hour, day, week or month.")
    val start = runCatching { Instant.parse(startsAt) }.getOrNull() ?: invalid("starts_at must be an ISO-8601 instant.")
    if (!start.isAfter(now)) invalid("The start must be in the future.")
    if (period == "hour") {
        val length = minutes?.toIntOrNull()?.takeIf { it in 15..18 * 60 && it % 15 == 0 }
            ?: invalid("duration_minutes must be a multiple of 15 up to 18 hours.")
        if (start.epochSecond % 900 != 0L || start.nano != 0) invalid("Hourly stays start on a quarter hour.")
        if (start.isAfter(now.plusSeconds(90L * 86_400))) invalid("Hourly stays can be booked up to 90 days ahead.")
        return Stay(period, start, length, 1)
    }
    val limit = mapOf("day" to 90, "week" to 52, "month" to 12).getValue(period!!)
    val count = units?.toIntOrNull()?.takeIf { it in 1..limit } ?: invalid("units must be 1 to $limit.")
    return Stay(period, start, 0, count)
}

/** The parking amount of a stay and, for calendar periods, the billing rate it came from. */
internal class Price(val parking: Long, val rate: JSONObject?)

/**
 * Hourly stays cost the hourly price per hour; calendar stays cost units × the period price. With a
 * rate selection, a stay of N days takes the cheapest of N days, ⌈N/7⌉ weeks or ⌈N/30⌉ months.
 */
internal fun Spot.price(stay: Stay, rateSelection: Boolean): Price? {
    if (stay.period == "hour") return prices["hour"]?.let { Price(ceilDiv(it * stay.minutes, 60), null) }
    val units = stay.units.toLong()
    val options = if (stay.period == "day" && rateSelection) {
        listOf("day" to units, "week" to ceilDiv(units, 7), "month" to ceilDiv(units, 30))
    } else {
        listOf(stay.period to units)
    }
    val (period, count, unit) = options.mapNotNull { (period, count) -> prices[period]?.let { Triple(period, count, it) } }
        .minByOrNull { it.second * it.third } ?: return null
    val parking = count * unit
    return Price(parking, JSONObject().put("period", period).put("units", count).put("unit_price_minor", unit).put("parking_minor", parking))
}

/** Validated weekly windows as (weekday, opening minute, closing minute). */
internal fun weeklyWindows(windows: JSONArray): List<Triple<Int, Int, Int>> {
    fun minute(text: String?, end: Boolean): Int {
        if (end && text == "24:00") return 1440
        val match = Regex("([01][0-9]|2[0-3]):([0-5][0-9])").matchEntire(text.orEmpty()) ?: invalid("Times use HH:MM.")
        val value = match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
        if (value % 15 != 0) invalid("Use quarter-hour times.")
        return value
    }
    val parsed = windows.objects().map {
        val weekday = (it.opt("weekday") as? Int)?.takeIf { day -> day in 1..7 } ?: invalid("weekday must be 1 to 7.")
        Triple(weekday, minute(it.opt("opens_local") as? String, false), minute(it.opt("closes_local") as? String, true))
            .also { window -> if (window.second >= window.third) invalid("Each window must open before it closes.") }
    }
    parsed.groupBy { it.first }.values.forEach { day ->
        day.sortedBy { it.second }.zipWithNext().forEach { (a, b) -> if (b.second < a.third) invalid("Availability windows on the same day cannot overlap.") }
    }
    return parsed
}

/** The spot's open intervals inside [from, to): its weekly windows in its zone, joined where they touch. */
internal fun Spot.openIntervals(from: Instant, to: Instant): List<Pair<Instant, Instant>> {
    fun at(day: LocalDate, minute: Int) = if (minute == 1440) day.plusDays(1).atStartOfDay(zone).toInstant() else day.atTime(minute / 60, minute % 60).atZone(zone).toInstant()
    val windows = weeklyWindows(availability.optJSONArray("weekly_windows") ?: JSONArray())
    val open = ArrayList<Pair<Instant, Instant>>()
    var day = from.atZone(zone).toLocalDate().minusDays(1)
    while (!day.isAfter(to.atZone(zone).toLocalDate())) {
        windows.filter { it.first == day.dayOfWeek.value }.forEach { open += at(day, it.second) to at(day, it.third) }
        day = day.plusDays(1)
    }
    val merged = ArrayList<Pair<Instant, Instant>>()
    open.sortedBy { it.first }.forEach { next ->
        val last = merged.lastOrNull()
        if (last != null && !next.first.isAfter(last.second)) merged[merged.size - 1] = last.first to maxOf(last.second, next.second) else merged += next
    }
    return merged.map { maxOf(it.first, from) to minOf(it.second, to) }.filter { it.first.isBefore(it.second) }
}

/**
 * The access windows of a stay, or null when it can't be booked: an hourly stay must lie inside one
 * open interval, a calendar stay needs some opening, and no holding or confirmed booking may overlap.
 */
internal fun ApiServer.accessWindows(spot: Spot, period: String, start: Instant, end: Instant): List<Pair<Instant, Instant>>? {
    if (bookings.values.any { it.spot === spot && it.blocks() && it.start.isBefore(end) && start.isBefore(it.end) }) return null
    val open = spot.openIntervals(start, end)
    return if (period == "hour") open.takeIf { it == listOf(start to end) } else open.takeIf { it.isNotEmpty() }
}

internal fun publicPhoto(ref: String) = if (ref.startsWith("/v1/media/")) "https://listings.example$ref" else ref

internal fun ApiServer.publicSpot(spot: Spot): JSONObject = JSONObject()
    .put("id", spot.id).put("property_id", spot.property.id)
    .put("exact_location", JSONObject().put("lat", spot.property.lat ?: 0.0).put("lng", spot.property.lng ?: 0.0))
    .put("price_from_minor", PERIODS.firstNotNullOf { spot.prices[it] }).put("currency", "USD").put("time_zone", spot.zone.id)
    .put("access_preview", spot.accessPreview).put("public_name", spot.publicName)
    .put("dimensions", spot.dimensions)
    .put("vehicle_limits", spot.vehicleTypes?.let { JSONObject().put("permitted_vehicle_types", JSONArray(it)) })
    .put("photo_urls", JSONArray(spot.photos.map(::publicPhoto)))
    .apply { if (spot.ratingCount > 0) put("rating", (spot.ratingTotal / spot.ratingCount * 10).roundToInt() / 10.0).put("rating_count", spot.ratingCount) }

/** Reads the spot fields a host sends (and the data file holds), checking each as the app does. */
internal fun Spot.readDraft(body: JSONObject) {
    areaPosition = body.text("area_position", 10).also { if (it !in setOf("left", "back", "right")) invalid("area_position must be left, back or right.") }
    accessType = body.text("access_type", 20).also { if (it !in setOf("independent", "tandem")) invalid("access_type must be independent or tandem.") }
    accessPreview = body.text("access_preview", 500)
    hostRules = body.text("host_rules", 2000)
    publicName = body.optText("public_name", 80)
    if (body.text("currency", 3) != "USD") invalid("Only USD prices are supported.")
    prices = PERIODS.mapNotNull { period ->
        val key = if (period == "day") "daily_price_minor" else "${period}ly_price_minor"
        if (body.isNull(key)) null else period to body.integer(key).also { if (it !in 1..100_000_000) invalid("$key must be positive.") }
    }.toMap()
    if (prices.isEmpty()) invalid("Enter at least one period price.")
    overstayHourly = if (body.isNull("overstay_hourly_price_minor")) {
        prices["hour"] ?: prices["day"]?.let { ceilDiv(it, 24) } ?: prices["week"]?.let { ceilDiv(it, 168) } ?: ceilDiv(prices.getValue("month"), 720)
    } else {
        body.integer("overstay_hourly_price_minor").also { if (it <= 0) invalid("overstay_hourly_price_minor must be positive.") }
    }
    dimensions = body.optJSONObject("dimensions")?.let { d ->
        fun part(key: String, max: Int) = d.integer(key).toInt().also { if (it !in 0..max) invalid("$key is out of range.") }
        val length = part("length_ft", 100) * 12 + part("length_in", 11)
        val width = part("width_ft", 100) * 12 + part("width_in", 11)
        val obstruction = d.opt("overhead_obstruction") as? Boolean ?: invalid("overhead_obstruction must be true or false.")
        if (length == 0 || width == 0) invalid("Length and width must be positive.")
        if (obstruction && part("clearance_ft", 30) * 12 + part("clearance_in", 11) == 0) invalid("Clearance must be positive.")
        if (!obstruction && (d.has("clearance_ft") || d.has("clearance_in"))) invalid("Clearance is only given with an overhead obstruction.")
        d
    }
    vehicleTypes = body.optJSONObject("vehicle_limits")?.let { limits ->
        val types = limits.optJSONArray("permitted_vehicle_types")?.strings() ?: invalid("Enter permitted_vehicle_types.")
        if (types.isEmpty() || types.toSet().size != types.size || !types.all { it in setOf("compact", "sedan", "suv", "truck", "van") }) {
            invalid("Choose one or more distinct vehicle types.")
        }
        types.sorted()
    }
}

internal fun ApiServer.loadSeed(dir: File, now: Instant) {
    val root = JSONObject(File(dir, "spots.json").readText())
    taxPercent = root.getInt("parking_tax_percent")
    val hostData = root.getJSONObject("host")
    val host = createAccount(hostData.getString("email"), hostData.getString("password"), now)
    host.emailVerified = true
    root.getJSONArray("properties").objects().forEach { p ->
        properties[p.getString("id")] = Property(
            p.getString("id"), host.id, p.getString("street_address"), p.getString("city"), p.getString("state_code"),
            p.getString("postal_code"), ZoneId.of(p.getString("time_zone")), p.getDouble("lat") to p.getDouble("lng"), now,
        ).apply { reviewStatus = "approved"; eligible = true; pinConfirmed = true }
    }
    root.getJSONArray("spots").objects().forEach { s ->
        spots[s.getString("id")] = Spot(s.getString("id"), properties.getValue(s.getString("property_id")), now).apply {
            readDraft(s)
            status = "published"
            privateInstructions = s.getString("private_access_instructions")
            availability.put("weekly_windows", s.getJSONArray("weekly_windows").also(::weeklyWindows))
            // Each seeded photo is a listing upload of the host (a PNG drawn from its address), as the owner loads it.
            photos = s.getJSONArray("photo_urls").strings().map { url ->
                "/v1/media/" + Media(newId(), host.id, "listing", "image/png", png(url), now).also { media[it.id] = it }.id
            }
            policy = s.getString("cancellation_policy_version").also { check(it in POLICIES) }
            ratingCount = s.optInt("rating_count")
            ratingTotal = s.optDouble("rating", 0.0) * ratingCount
        }
    }
    addresses += JSONArray(File(dir, "addresses.json").readText()).objects()
}

internal fun ApiServer.discoveryRoutes(): List<Route> = listOf(
    route("GET", "/v1/spots", auth = false) { c ->
        val (lat, lng, radius) = c.query.area()
        val stay = readStay(c.query["period"], c.query["starts_at"], c.query["duration_minutes"], c.query["units"] ?: c.query["days"], c.now)
        val found = spots.values.filter { it.status == "published" }.mapNotNull { spot ->
            val distance = meters(lat, lng, spot.property.lat!!, spot.property.lng!!)
            val price = spot.price(stay, !c.query["rate_selection"].isNullOrBlank())
            if (distance > radius || price == null || accessWindows(spot, stay.period, stay.start, stay.end(spot.zone)) == null) null else Triple(spot, distance, price)
        }.sortedBy { it.second }
        ok(page(found, c.query["cursor"], 5) { (spot, distance, price) ->
            publicSpot(spot).put("price_from_minor", price.parking).put("selected_rate", price.rate)
                .put("walking_meters", (distance * 1.3).roundToInt())
        })
    },
    route("GET", "/v1/spots/{id}", auth = false) { c ->
        val spot = spots[c.param("id")]?.takeIf { it.status == "published" } ?: notFound("This spot")
        val offered = PERIODS.filter { it in spot.prices }
        ok(publicSpot(spot)
            .put("area_position", spot.areaPosition).put("access_type", spot.accessType).put("host_rules", spot.hostRules)
            .put("offered_periods", JSONArray(offered))
            .put("prices", JSONArray(offered.map { JSONObject().put("period", it).put("price_minor", spot.prices[it]).put("currency", "USD") }))
            .put("cancellation_policy_version", spot.policy).put("cancellation_terms", POLICIES.getValue(spot.policy).terms))
    },
    // Every word of the query must start a word of the address (street, city, state or ZIP).
    route("POST", "/v1/geocoding/find", auth = false) { c ->
        val words = { text: String -> text.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() } }
        val query = c.body.text("query", 200).also { if (it.length < 3) invalid("Enter at least 3 characters.") }
        val results = addresses.filter { address ->
            val known = words(address.getString("label"))
            words(query).all { word -> known.any { it.startsWith(word) } }
        }
        ok(JSONObject().put("results", JSONArray(results.take(5))))
    },
)

/** https://listings.example: the photos of published spots, without auth. */
internal fun ApiServer.listingPhoto(method: String, path: List<String>): Reply {
    if (method != "GET") fail(405, "method_not_allowed", "This method is not allowed here.")
    val address = "https://listings.example/" + path.joinToString("/")
    val ref = spots.values.filter { it.status == "published" }.flatMap { it.photos }.firstOrNull { publicPhoto(it) == address } ?: notFound("This photo")
    val photo = media.getValue(ref.removePrefix("/v1/media/"))
    return Reply(200, photo.bytes, photo.type)
}

/** A 96×64 PNG in two bands of a colour taken from [seed]. */
internal fun png(seed: String): ByteArray {
    val (width, height) = 96 to 64
    val hash = seed.hashCode()
    val top = intArrayOf(hash shr 16 and 0xff, hash shr 8 and 0xff, hash and 0xff)
    val rows = ByteArrayOutputStream()
    for (y in 0 until height) {
        rows.write(0)
        val colour = if (y < height * 2 / 3) top else top.map { it / 2 }.toIntArray()
        repeat(width) { colour.forEach(rows::write) }
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, bytes: ByteArray) {
        data.writeInt(bytes.size)
        data.write(type.toByteArray())
        data.write(bytes)
        data.writeInt(CRC32().apply { update(type.toByteArray()); update(bytes) }.value.toInt())
    }
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(rows.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/*
 * Wraps the app's HTTP endpoints under a fixed origin. Each method percent-encodes ids and cursors
 * into a URL, sends it through authenticatedRequest or authenticatedJson, and returns either the
 * raw JSONObject or a decoded record. notifications keeps requesting pages until the cursor runs
 * out. quote checks its inputs locally and throws before sending anything.
 */
package com.selvalor.android.core

import android.net.Uri
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

class SelvaLorApi(private val origin: String) {

    suspend fun registerPush(installation: String, token: String) {
        authenticatedRequest(
            "PUT",
            "$origin/v1/push-devices/${Uri.encode(installation)}",
            JSONObject().put("platform", "android").put("token", token).toString(),
        )
    }

    suspend fun caseHistory(id: String, cursor: String? = null): JSONObject {
        // A null cursor adds no query string; a cursor such as "a b" becomes "?cursor=a%20b".
        val suffix = cursor?.let { "?cursor=${Uri.encode(it)}" } ?: ""
        return JSONObject(authenticatedRequest("GET", "$origin/v1/cases/${Uri.encode(id)}/updates$suffix"))
    }

    suspend fun notifications(): List<OverstayNotification> {
        val feed = NotificationFeed()
        // Follow the cursor until the feed reports no further page.
        do {
            val suffix = feed.nextCursor?.let { "?cursor=${Uri.encode(it)}" } ?: ""
            feed.addPage(authenticatedRequest("GET", "$origin/v1/notifications$suffix"))
        } while (feed.nextCursor != null)
        return feed.items()
    }

    suspend fun booking(id: String): BookingRecord =
        BookingDecoder.decode(authenticatedRequest("GET", "$origin/v1/bookings/${Uri.encode(id)}"), true, true)

    suspend fun quote(
        spotId: String,
        vehicleId: String,
        startsAt: Instant,
        durationMinutes: Int,
        period: String = "hour",
        units: Int = 1,
        extensionOf: String? = null,
    ): QuoteRecord {
        require(period in setOf("hour", "day", "week", "month"))
        val now = Instant.now()
        // A non-null message from startError stops the quote before any request is sent; the
        // extension flag is derived from whether extensionOf is present.
        BookingStartPolicy.startError(now, period, startsAt, extensionOf != null)?.let {
            throw ExpiredBookingStartException(it)
        }
        // Hourly quotes are checked by minutes and other periods by a positive unit count; a
        // failing require throws IllegalArgumentException.
        if (period == "hour") {
            require(StartTimePolicy.isSelectableHourlyDuration(Duration.ofMinutes(durationMinutes.toLong())))
        } else {
            require(units > 0)
        }
        val body = JSONObject()
            .put("spot_id", spotId)
            .put("vehicle_id", vehicleId)
            .put("period", period)
            .put("starts_at", startsAt.toString())
        // Exactly one of duration_minutes or units goes into the body, matching the period.
        if (period == "hour") {
            body.put("duration_minutes", durationMinutes)
        } else {
            body.put("units", units)
        }
        // The same count is passed as text, e.g. period "day" with units 3 gives "3";
        // rate_selection is added only when non-null.
        val rateSelection = SearchDuration(
            period,
            (if (period == "hour") durationMinutes else units).toString(),
        ).rateSelection
        rateSelection?.let { body.put("rate_selection", it) }
        extensionOf?.let { body.put("extension_of", it) }
        // Only the path is passed here, while authenticatedRequest calls get the full origin URL.
        return QuoteDecoder.decode(authenticatedJson("POST", "/v1/quotes", body).toString())
    }

    /**
     * The caller's idempotencyKey is forwarded unchanged.
     */
    suspend fun hold(quoteId: String, idempotencyKey: String): JSONObject =
        authenticatedJson("POST", "/v1/holds", JSONObject().put("quote_id", quoteId), idempotencyKey)

    suspend fun checkout(holdId: String, idempotencyKey: String): JSONObject =
        authenticatedJson("POST", "/v1/holds/${Uri.encode(holdId)}/checkout", JSONObject(), idempotencyKey)

    suspend fun cancellation(id: String): JSONObject =
        JSONObject(authenticatedRequest("GET", "$origin/v1/bookings/${Uri.encode(id)}/cancellation"))
}

/*
 * Wraps the SelvaLor HTTP endpoints for host and driver screens and turns each reply into a
 * JSONObject or a typed record. Reads go through authenticatedRequest, which gets a full URL built
 * from origin and returns the body text; writes go through authenticatedJson, which gets only a
 * path and a JSON body and returns a JSONObject. Path segments from callers are passed through
 * Uri.encode.
 */
package com.selvalor.android.core

import android.net.Uri
import org.json.JSONObject

class SelvaLorApi(private val origin: String) {

    suspend fun accountProfile(): JSONObject {
        // The origin is added here because authenticatedRequest takes a full URL.
        val response = authenticatedRequest("GET", "$origin/v1/me")
        return JSONObject(response)
    }

    suspend fun createProperty(input: PropertyInput): JSONObject =
        authenticatedJson("POST", "/v1/host/properties", input.toJson())

    suspend fun confirmPublicPin(
        propertyId: String,
        input: PropertyPinInput,
    ): JSONObject = authenticatedJson(
        "PATCH",
        "/v1/host/properties/${Uri.encode(propertyId)}/public-pin",
        input.toJson(),
    )

    suspend fun hostSpots(): List<JSONObject> = hostCollection("/v1/host/spots")

    suspend fun createHostSpot(input: HostSpotDraftInput): JSONObject =
        authenticatedJson("POST", "/v1/host/spots", input.toJson())

    suspend fun updateHostSpotPrivateInstructions(
        spotId: String,
        input: HostPrivateInstructionsInput,
    ): JSONObject {
        // A blank id throws IllegalArgumentException before any request; otherwise the PATCH would
        // hit "/v1/host/spots/" itself.
        require(spotId.isNotBlank())
        return authenticatedJson(
            "PATCH",
            "/v1/host/spots/${Uri.encode(spotId)}",
            input.toJson(),
        )
    }

    suspend fun hostSpotAvailability(spotId: String): AvailabilityDraft {
        val response = authenticatedRequest(
            "GET",
            "$origin/v1/host/spots/${Uri.encode(spotId)}/availability",
        )
        return AvailabilityDraft.fromServer(response)
    }

    suspend fun replaceHostSpotAvailability(
        spotId: String,
        input: AvailabilityDraft,
    ): AvailabilityDraft {
        val response = authenticatedJson(
            "PUT",
            "/v1/host/spots/${Uri.encode(spotId)}/availability",
            input.toJson(),
        )
        // The reply is serialized back to text because fromServer parses a string, the same input
        // the GET path gives it.
        return AvailabilityDraft.fromServer(response.toString())
    }

    // Follows the server's cursors until the last page has been read.
    suspend fun bookings(): List<BookingRecord> {
        val pages = DriverBookingPages()
        var cursor: String? = null
        do {
            // The first pass has no cursor, so the suffix is empty; a later cursor "a b" becomes
            // "?cursor=a%20b".
            val suffix = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
            val response = authenticatedRequest("GET", "$origin/v1/bookings$suffix")
            // addPage stores the page's items and returns the next cursor; null ends the loop, so
            // at least one request is always made.
            cursor = pages.addPage(response)
        } while (cursor != null)
        return pages.items()
    }

    suspend fun hostBookings(): List<HostBookingRecord> {
        val pages = HostBookingPages()
        var cursor: String? = null
        do {
            val suffix = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
            val response = authenticatedRequest("GET", "$origin/v1/host/bookings$suffix")
            cursor = pages.addPage(response)
        } while (cursor != null)
        return pages.items()
    }

    suspend fun hostBooking(id: String): HostBookingRecord {
        val response = authenticatedRequest("GET", "$origin/v1/bookings/${Uri.encode(id)}")
        return HostBookingDecoder.decode(response)
    }

    suspend fun bookingReview(id: String): Int? {
        val response = authenticatedRequest(
            "GET",
            "$origin/v1/bookings/${Uri.encode(id)}/review",
        )
        val payload = JSONObject(response)
        // A missing or null rating means no review yet and gives null instead of throwing.
        return if (payload.isNull("rating")) null else payload.getInt("rating")
    }

    suspend fun saveBookingReview(id: String, rating: Int): Int {
        // Ratings such as 0 or 6 throw before any request is sent.
        require(rating in 1..5)
        val payload = authenticatedJson(
            "PUT",
            "/v1/bookings/${Uri.encode(id)}/review",
            JSONObject().put("rating", rating),
        )
        // The rating the server returns is used, not the argument.
        return payload.getInt("rating")
    }

}

/*
 * Wraps the SelvaLor HTTP API for the app. The constructor normalizes and checks the base address,
 * and the class keeps session state (access token, its expiry, current user id) that callers can
 * read but only the class sets. Search and public offer calls build query URIs with Uri builders
 * and hand them to the request helpers. The raw response strings are then parsed by
 * SpotSearchResults or PublicHandoffDecoder. Account-scoped calls use authenticatedRequest rather
 * than request.
 */
package com.selvalor.android.core

import android.net.Uri
import java.time.Instant
import kotlinx.coroutines.sync.Mutex

// This file shows part 1 of 10 of the SelvaLorApi class. This part covers the constructor, the
// session accessors, and the spot search and public offer calls, which use the request helpers
// declared in the other parts.
// Used here, declared in other parts:
//   suspend fun findMyPublicOffer(id: String): PublicOffer?
//   private fun cursorSuffix(cursor: String?): String
//   private suspend fun authenticatedRequest(method: String, address: String, payload: String? = ..., bearer: String? = ...): String
//   private suspend fun request(method: String, address: String, payload: String? = ..., bearer: String? = ..., idempotencyKey: String? = ..., binary: ByteArray? = ..., contentType: String? = ...): String
class SelvaLorApi(
    baseUrl: String,
    private val secure: SessionStore,
    private val onSessionInvalidated: (() -> Unit)? = null,
) {
    private val origin = baseUrl.trimEnd('/').also {
        require(it.isEmpty() || (it.startsWith("https://") && !it.contains('@'))) {
            "API URL must use HTTPS"
        }
    }
    private val sessionMutex = Mutex()
    var accessToken: String? = null
        private set
    /**
     * EPOCH lies in the past, so a fresh instance starts with no future expiry.
     */
    private var accessExpiresAt: Instant = Instant.EPOCH
    var currentUserId: String? = null
        private set

    /**
     * True only when a non-empty base URL was supplied.
     */
    val isConfigured: Boolean get() = origin.isNotEmpty()

    suspend fun search(latitude: Double, longitude: Double, period: String, startsAt: Instant, durationMinutes: Int, calendarUnits: Int = 1): List<SpotPublic> {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        require(period in setOf("hour", "day", "week", "month"))
        // Hourly searches must fall inside the StartTimePolicy advance window; other periods only
        // need a start strictly after now.
        if (period == "hour") {
            require(StartTimePolicy.isWithinAdvanceWindow(Instant.now(), startsAt))
        } else {
            require(startsAt.isAfter(Instant.now()))
        }
        // Hourly searches send minutes, other periods send calendarUnits, e.g. period "week" with
        // calendarUnits 2 sends "2" and ignores durationMinutes.
        val duration = SearchDuration(period, (if (period == "hour") durationMinutes else calendarUnits).toString())
        // The pair gives the query parameter name and its value.
        val foundDuration = duration.queryParameter()
        val base = Uri.parse("$origin/v1/spots").buildUpon()
            .appendQueryParameter("lat", latitude.toString())
            .appendQueryParameter("lng", longitude.toString())
            .appendQueryParameter("radius_m", "1609")
            .appendQueryParameter("period", period)
            .appendQueryParameter("starts_at", startsAt.toString())
            .appendQueryParameter(foundDuration.first, foundDuration.second)
        // rate_selection is added only when SearchDuration yields one.
        duration.rateSelection?.let { base.appendQueryParameter("rate_selection", it) }
        val uri = base.build()
        val page = SpotSearchResults()
        var next: String? = null
        // Follow result cursors until the server reports no further page.
        do {
            // The first pass has no cursor; later passes add the cursor that addPage returned for
            // the previous page, while page gathers items across all pages.
            val nextUri = uri.buildUpon().also { b -> next?.let { b.appendQueryParameter("cursor", it) } }.build()
            val body = request("GET", nextUri.toString())
            next = page.addPage(body)
        } while (next != null)
        return page.items()
    }

    suspend fun publicOffers(latitude: Double, longitude: Double, cursor: String? = null): PublicOfferPage {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        val uri = Uri.parse("$origin/v1/public-offers").buildUpon()
            .appendQueryParameter("lat", latitude.toString())
            .appendQueryParameter("lng", longitude.toString())
            .appendQueryParameter("radius_m", "1609")
            .also { builder -> cursor?.let { builder.appendQueryParameter("cursor", it) } }
            .build()
        // Fetches one page only; callers pass back the cursor to get more.
        return PublicHandoffDecoder.decodeOfferPage(request("GET", uri.toString()))
    }

    suspend fun publicOffer(id: String): PublicOffer {
        // The id is URL-encoded so characters like "/" or "?" stay inside one path segment.
        val url = "$origin/v1/public-offers/${Uri.encode(id)}"
        return PublicHandoffDecoder.decodeOffer(request("GET", url))
    }

    suspend fun myPublicOffers(cursor: String? = null): PublicOfferPage =
        PublicHandoffDecoder.decodeOfferPage(
            authenticatedRequest("GET", "$origin/v1/me/public-offers${cursorSuffix(cursor)}"),
        )

    /**
     * A null lookup becomes a not_found ApiRequestException, so callers never receive null.
     */
    @Throws(ApiRequestException::class)
    suspend fun myPublicOffer(id: String): PublicOffer =
        findMyPublicOffer(id)
            ?: throw ApiRequestException(
                ApiError(
                    "not_found",
                    "This offer is no longer available in your account.",
                    null,
                ),
            )
}

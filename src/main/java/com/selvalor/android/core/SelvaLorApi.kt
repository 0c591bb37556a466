/*
 * Wraps the SelvaLor HTTP API for the app. The constructor normalizes and checks the base address,
 * and the class keeps session state (access token, its expiry, current user id) that callers can
 * read but only the class sets. Search and public offer calls build query URIs with Uri builders
 * and hand them to the request helpers. The raw response strings are then parsed by
 * SpotSearchResults or PublicHandoffDecoder. Account-scoped calls use authenticatedRequest rather
 * than request.
 *
 * Wraps the public offer and order endpoints. Each call places the id through Uri.encode, sends it
 * through the shared authenticated helpers and turns the reply into a model with
 * PublicHandoffDecoder. Reads pass authenticatedRequest a full address built from origin. Changes
 * pass authenticatedJson a bare path, a JSON body and the caller's idempotency key, and the reply
 * is turned back into text with toString before decoding.
 *
 * Wraps calls to a remote HTTP API rooted at origin and turns JSON responses into app objects,
 * either through decoder objects or through inline field checks. Ids and cursors are URI-encoded
 * before being joined into paths. Password reset holds a mutex so that clearing the session cannot
 * interleave with other work that takes the same lock.
 *
 * Holds a signed-in session for an HTTP API: the access token, its expiry and the user id in
 * memory, with the refresh token kept in SessionStore. Sign-in, restore, sign-out and
 * forgetAccessToken all run under one Mutex, so the session fields change one call at a time.
 * acceptSession is the one place that installs a session.
 *
 * Makes authenticated calls to a SelvaLor HTTP API, keeping a short-lived access token in memory
 * and renewing it from the refresh token in SessionStore. Calls go through authenticatedRequest,
 * which takes a token from requireToken and, on an "unauthorized" reply, asks once more while
 * passing the rejected token so the cached one is skipped. The mutex lets only one caller check or
 * refresh the token at a time, so concurrent callers don't refresh in parallel. The vehicle list
 * is fetched page by page, following cursors until none is returned.
 *
 * Wraps the SelvaLor HTTP endpoints for host and driver screens and turns each reply into a
 * JSONObject or a typed record. Reads go through authenticatedRequest, which gets a full URL built
 * from origin and returns the body text; writes go through authenticatedJson, which gets only a
 * path and a JSON body and returns a JSONObject. Path segments from callers are passed through
 * Uri.encode.
 *
 * Wraps the app's HTTP endpoints under a fixed origin. Each method percent-encodes ids and cursors
 * into a URL, sends it through authenticatedRequest or authenticatedJson, and returns either the
 * raw JSONObject or a decoded record. notifications keeps requesting pages until the cursor runs
 * out. quote checks its inputs locally and throws before sending anything.
 *
 * Builds authenticated JSON calls to a remote API for booking cancellation and check-in, host
 * payout account setup, support cases and account deletion. Most methods only form a path and
 * payload and pass them to shared request helpers. Account deletion handles its own token life
 * cycle. It holds sessionMutex while it refreshes the cached access token, sends the request,
 * retries once after an unauthorized reply, and clears the session afterwards.
 *
 * Wraps the service's HTTP endpoints under one origin. The two upload methods differ only in the
 * kind string they pass to uploadPhoto. Photo replacement and the parking pass go through the
 * shared authenticated helpers. listingPhoto does its own download with a bearer token, one
 * refresh-and-retry on 401 and a size cap.
 *
 * Wraps SelvaLor HTTP endpoints as suspend functions that each end in request, which runs one
 * HttpURLConnection call on the IO dispatcher and resumes the caller with the response body or an
 * ApiRequestException. Photo uploads retry once with a new token after an "unauthorized" problem,
 * and host listings follow page cursors until none is left.
 */
package com.selvalor.android.core

import android.net.Uri
import com.selvalor.android.AddressSelection
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SelvaLorApi(
    baseUrl: String,
    private val secure: SessionStore,
    private val onSessionInvalidated: (() -> Unit)? = null,
) {
    /**
     * A base such as "host/ " becomes "host", so each appended path starts with a single slash.
     * Trailing slashes are trimmed so that joining origin with a path that starts with "/" gives a
     * single slash.
     */
    private val origin = baseUrl.trim().trimEnd('/').also {
        require(it.isEmpty() || (it.startsWith("https://") && !it.contains('@'))) {
            "API URL must use HTTPS"
        }
    }
    /**
     * requestDeletion takes this lock too, so two deletion calls cannot refresh or clear the
     * session at the same time.
     */
    private val sessionMutex = Mutex()
    var accessToken: String? = null
        private set
    /**
     * EPOCH lies in the past, so a fresh instance starts with no future expiry.
     * Starting at EPOCH makes the first deletion call treat the token as expired and refresh it.
     * For example, a token that expires 20 seconds from now also triggers a refresh, because now
     * plus 30 seconds is after it.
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
        val durationParameter = duration.queryParameter()
        val base = Uri.parse("$origin/v1/spots").buildUpon()
            .appendQueryParameter("lat", latitude.toString())
            .appendQueryParameter("lng", longitude.toString())
            .appendQueryParameter("radius_m", "1609")
            .appendQueryParameter("period", period)
            .appendQueryParameter("starts_at", startsAt.toString())
            .appendQueryParameter(durationParameter.first, durationParameter.second)
        // rate_selection is added only when SearchDuration yields one.
        duration.rateSelection?.let { base.appendQueryParameter("rate_selection", it) }
        val uri = base.build()
        val results = SpotSearchResults()
        var next: String? = null
        // Follow result cursors until the server reports no further page.
        do {
            // The first pass has no cursor; later passes add the cursor that addPage returned for
            // the previous page, while results gathers items across all pages.
            val nextUri = uri.buildUpon().also { b -> next?.let { b.appendQueryParameter("cursor", it) } }.build()
            val body = request("GET", nextUri.toString())
            next = results.addPage(body)
        } while (next != null)
        return results.items()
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

    /**
     * Walks the caller's own offer pages from the first one and returns as soon as an item's id
     * matches. It returns null once a page has no next cursor.
     */
    suspend fun findMyPublicOffer(id: String): PublicOffer? {
        var cursor: String? = null
        // Holds every cursor already followed, so a repeated cursor throws instead of looping
        // forever; pages A, B, A throw on the second A.
        val seenCursors = mutableSetOf<String>()
        do {
            val page = myPublicOffers(cursor)
            page.items.firstOrNull { it.id == id }?.let { return it }
            cursor = page.nextCursor
            if (cursor != null && !seenCursors.add(cursor)) {
                throw IllegalStateException("Repeated offer page cursor")
            }
        } while (cursor != null)
        return null
    }

    suspend fun publicOrders(cursor: String? = null): PublicOrderPage =
        PublicHandoffDecoder.decodeOrderPage(
            authenticatedRequest("GET", "$origin/v1/public-orders${cursorSuffix(cursor)}")
        )

    suspend fun publicOrder(id: String): PublicOrder =
        PublicHandoffDecoder.decodeOrder(
            authenticatedRequest("GET", "$origin/v1/public-orders/${Uri.encode(id)}")
        )

    /**
     * The body and idempotency key come prebuilt in the submission, so resending the same
     * submission reuses its key.
     */
    suspend fun createPublicOffer(submission: PendingPublicSubmission): PublicOffer =
        PublicHandoffDecoder.decodeOffer(
            authenticatedRequest("POST", "$origin/v1/public-offers", submission.body, submission.key)
        )

    /**
     * The returned offer is decoded from the server's reply, not built locally.
     */
    suspend fun withdrawPublicOffer(id: String, key: String): PublicOffer {
        val json = authenticatedJson(
            method = "PATCH",
            path = "/v1/public-offers/${Uri.encode(id)}",
            payload = JSONObject().put("status", "withdrawn"),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOffer(json.toString())
    }

    /**
     * Claim and cancel send an empty object; the action is carried by the path.
     */
    suspend fun claimPublicOffer(id: String, key: String): PublicOrder {
        val json = authenticatedJson(
            method = "POST",
            path = "/v1/public-offers/${Uri.encode(id)}/claim",
            payload = JSONObject(),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOrder(json.toString())
    }

    suspend fun cancelPublicOrder(id: String, key: String): PublicOrder {
        val json = authenticatedJson(
            method = "POST",
            path = "/v1/public-orders/${Uri.encode(id)}/cancel",
            payload = JSONObject(),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOrder(json.toString())
    }

    suspend fun confirmPublicHandoff(id: String, key: String): PublicOrder {
        val json = authenticatedJson(
            method = "POST",
            path = "/v1/public-orders/${Uri.encode(id)}/handoff",
            payload = JSONObject().put("confirmed", true),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOrder(json.toString())
    }

    /**
     * Posts an empty JSON body signed with key, then passes the response text and the requested id
     * to the decoder.
     */
    suspend fun publicCheckout(id: String, key: String): PublicCheckout =
        PublicHandoffDecoder.decodeCheckout(authenticatedJson("POST", "/v1/public-orders/${Uri.encode(id)}/checkout", JSONObject(), key).toString(), id)

    suspend fun createPublicCase(id: String, submission: PendingPublicSubmission) {
        val created = JSONObject(authenticatedRequest("POST", "$origin/v1/public-orders/${Uri.encode(id)}/cases", submission.body, submission.key))
        // Rejects a reply whose order_id differs from the requested id, or whose id or status is
        // blank. A missing field makes getString throw before this check runs.
        check(created.getString("order_id") == id && created.getString("id").isNotBlank() && created.getString("status").isNotBlank()) { "Invalid support response" }
    }

    /**
     * A null cursor yields an empty suffix. For example, "a b" becomes "?cursor=a%20b".
     */
    private fun cursorSuffix(cursor: String?): String = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
    suspend fun spotDetail(id: String) =
        SpotDecoder.decodeDetail(request("GET", "$origin/v1/spots/${Uri.encode(id)}"), id)

    internal suspend fun findAddress(query: String): AddressSelection? =
        requestJson("/v1/geocoding/find", JSONObject().put("query", query)).getJSONArray("results").optJSONObject(0)?.let {
            val latitude = it.getDouble("latitude"); val longitude = it.getDouble("longitude")
            // Out-of-range coordinates throw instead of producing a selection.
            require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
            AddressSelection(it.getString("label"), it.getString("street_address"), it.getString("city"), it.getString("state_code"), it.getString("postal_code"), latitude, longitude)
        }

    private suspend fun login(email: String, password: String) =
        requestJson("/v1/auth/login", JSONObject().put("email", email).put("password", password))

    suspend fun register(email: String, password: String) =
        requestJson("/v1/auth/register", JSONObject().put("email", email).put("password", password))

    suspend fun resendVerification(email: String) {
        request("POST", "$origin/v1/auth/resend-verification", JSONObject().put("email", email).toString())
    }

    suspend fun verifyEmail(token: String) {
        request("POST", "$origin/v1/auth/verify-email", JSONObject().put("token", token).toString())
    }

    // Runs under the session lock; a successful reset drops the current session.
    suspend fun resetPassword(token: String, newPassword: String) = sessionMutex.withLock {
        try {
            request("POST", "$origin/v1/auth/reset-password", JSONObject().put("token", token).put("new_password", newPassword).toString())
            clearSession(false)
        } catch (exception: ApiRequestException) {
            // Only an unauthorized failure clears the session, with the flag set to true. The
            // exception is rethrown either way.
            if (exception.problem.code == "unauthorized") clearSession(true)
            throw exception
        }
    }

    suspend fun forgotPassword(email: String) {
        request(
            "POST",
            origin + "/v1/auth/forgot-password",
            JSONObject().put("email", email).toString()
        )
    }

    /**
     * Reads and checks every field before changing any state, so a malformed response throws and
     * the previous session is kept.
     */
    private fun acceptSession(result: JSONObject): JSONObject {
        val accessExpiresAt = Instant.parse(result.getString("access_expires_at"))
        val userId = result.getJSONObject("user").getString("id")
        require(userId.isNotBlank())
        val accessToken = result.getString("access_token")
        require(accessToken.isNotBlank())
        secure.saveRefreshToken(result.getString("refresh_token"))
        this.accessExpiresAt = accessExpiresAt
        this.accessToken = accessToken
        this.currentUserId = userId
        return result
    }

    private fun clearSession(notifyExpiry: Boolean = false) {
        secure.clear()
        accessToken = null
        accessExpiresAt = Instant.EPOCH
        currentUserId = null
        if (notifyExpiry) onSessionInvalidated?.invoke()
    }

    suspend fun restoreSession(refreshToken: String): JSONObject = sessionMutex.withLock {
        // With no stored refresh token there is nothing to refresh, so local state is wiped, the
        // listener is told and an unauthorized error is thrown.
        val storedToken = secure.loadRefreshToken() ?: run {
            clearSession(notifyExpiry = true)
            throw ApiRequestException(
                ApiError("unauthorized", "Sign in to continue.", null)
            )
        }
        try {
            val result = requestJson(
                "/v1/auth/refresh",
                JSONObject().put("refresh_token", storedToken)
            )
            acceptSession(result)
        } catch (error: ApiRequestException) {
            // Only an unauthorized reply ends the session; other failures keep the stored token so
            // a later retry can succeed.
            if (error.problem.code == "unauthorized") clearSession(notifyExpiry = true)
            throw error
        }
    }

    suspend fun signIn(email: String, password: String): JSONObject = sessionMutex.withLock {
        acceptSession(login(email, password))
    }

    suspend fun signOut(refreshToken: String) = sessionMutex.withLock {
        val currentRefreshToken = secure.loadRefreshToken() ?: refreshToken
        request(
            "POST",
            origin + "/v1/auth/logout",
            LogoutRequest(currentRefreshToken).toJson().toString()
        )
        // Runs only after the logout request returns; if it throws, the session stays.
        accessToken = null
        currentUserId = null
        accessExpiresAt = Instant.EPOCH
        secure.clear()
    }

    /**
     * The stored refresh token is kept, so restoreSession can still get a new access token.
     */
    suspend fun forgetAccessToken() = sessionMutex.withLock {
        accessToken = null
        accessExpiresAt = Instant.EPOCH
        currentUserId = null
    }

    // Returns a usable access token, refreshing it when it is missing, was rejected, or expires within 30 seconds.
    private suspend fun requireToken(rejected: String? = null): String = sessionMutex.withLock {
        val accessToken = this.accessToken
        // A token equal to `rejected` is refused even if unexpired, which forces a refresh on
        // retry; one expiring 20 seconds from now also fails the 30-second margin.
        if (accessToken != null && accessToken != rejected &&
            accessExpiresAt.isAfter(Instant.now().plusSeconds(30L))
        ) {
            return@withLock accessToken
        }
        val refreshToken = secure.loadRefreshToken()
        if (refreshToken == null) {
            clearSession(true)
            throw ApiRequestException(ApiError("unauthorized", "Sign in to continue.", null))
        }
        try {
            acceptSession(requestJson("/v1/auth/refresh", JSONObject().put("refresh_token", refreshToken)))
                .getString("access_token")
        } catch (error: ApiRequestException) {
            // Only an "unauthorized" refresh failure clears the session; other errors leave the
            // stored refresh token for a later attempt.
            if (error.problem.code == "unauthorized") clearSession(true)
            throw error
        }
    }

    // Retries once with a refreshed token when the server rejects the current one.
    private suspend fun authenticatedRequest(
        method: String,
        address: String,
        payload: String? = null,
        idempotencyKey: String? = null
    ): String {
        val token = requireToken()
        return try {
            request(method, address, payload, token, idempotencyKey)
        } catch (error: ApiRequestException) {
            if (error.problem.code != "unauthorized") throw error
            // A second rejection propagates to the caller, with no further retry.
            request(method, address, payload, requireToken(token), idempotencyKey)
        }
    }

    suspend fun vehicles(): List<JSONObject> {
        val pages = VehiclePages()
        var cursor: String? = null
        do {
            val suffix = cursor?.let { "?cursor=" + Uri.encode(it) } ?: ""
            // addPage returns the next cursor, and null ends the loop.
            cursor = pages.addPage(authenticatedRequest("GET", "$origin/v1/vehicles$suffix"))
        } while (cursor != null)
        return pages.items()
    }

    suspend fun createVehicle(input: VehicleInput): JSONObject =
        authenticatedJson("POST", "/v1/vehicles", input.toJson())

    suspend fun updateVehicle(id: String, input: VehicleInput): JSONObject =
        authenticatedJson("PATCH", "/v1/vehicles/" + Uri.encode(id), input.toJson())

    suspend fun deleteVehicle(id: String) {
        authenticatedRequest("DELETE", "$origin/v1/vehicles/" + Uri.encode(id))
    }

    suspend fun hostProperties(): List<JSONObject> = hostCollection("/v1/host/properties")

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

    suspend fun requestDeletion() {
        sessionMutex.withLock {
            try {
                // Refresh first when the access token is missing or expires within 30 seconds.
                if (accessToken == null || !accessExpiresAt.isAfter(Instant.now().plusSeconds(30L))) {
                    val refresh = secure.loadRefreshToken()
                    if (refresh == null) {
                        clearSession(true)
                        throw ApiRequestException(ApiError("unauthorized", "Sign in to continue.", null))
                    }
                    acceptSession(requestJson("/v1/auth/refresh", JSONObject().put("refresh_token", refresh)))
                }
                // This relies on acceptSession having set accessToken. If it is still null, the
                // call fails as unauthorized.
                val token =
                    accessToken
                        ?: throw ApiRequestException(ApiError("unauthorized", "Sign in to continue.", null))
                val body =
                    JSONObject()
                        .put("reason", "Customer requested account deletion in the app")
                        .toString()
                try {
                    request("POST", "$origin/v1/me/deletion", body, token)
                } catch (error: ApiRequestException) {
                    // Retry once with a refreshed token after an unauthorized response.
                    if (error.problem.code != "unauthorized") throw error
                    // With no stored refresh token, the original unauthorized error is rethrown
                    // unchanged.
                    val refresh = secure.loadRefreshToken() ?: throw error
                    val refreshed =
                        acceptSession(requestJson("/v1/auth/refresh", JSONObject().put("refresh_token", refresh)))
                            .getString("access_token")
                    // A second failure is not retried and goes to the outer catch.
                    request("POST", "$origin/v1/me/deletion", body, refreshed)
                }
                clearSession(false)
            } catch (error: ApiRequestException) {
                // An unauthorized error from any step, including refresh or the retry, clears the
                // session before rethrowing. Other errors leave the session as it is.
                if (error.problem.code == "unauthorized") {
                    clearSession(true)
                }
                throw error
            }
        }
    }

    suspend fun cancelBooking(
        id: String,
        idempotencyKey: String,
    ): JSONObject =
        authenticatedJson(
            method = "POST",
            path = "/v1/bookings/${Uri.encode(id)}/cancel",
            payload = JSONObject(),
            idempotencyKey = idempotencyKey,
        )

    suspend fun checkIn(id: String): JSONObject =
        authenticatedJson(
            method = "POST",
            path = "/v1/bookings/${Uri.encode(id)}/check-in",
            payload = JSONObject(),
        )

    suspend fun payoutAccount(): JSONObject =
        JSONObject(
            authenticatedRequest("GET", "$origin/v1/host/payout-account"),
        )

    suspend fun startPayoutOnboarding(): JSONObject =
        authenticatedJson(
            method = "POST",
            path = "/v1/host/payout-account/onboarding",
            payload = JSONObject(),
        )

    suspend fun supportCases(cursor: String? = null): JSONObject {
        // A null cursor adds no query string. For example, cursor "a b" becomes "?cursor=a%20b".
        val suffix = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
        return JSONObject(
            authenticatedRequest("GET", "$origin/v1/cases$suffix"),
        )
    }

    suspend fun createSupportCase(
        booking: String,
        kind: String,
        description: String,
        photo: String?,
        key: String,
    ): JSONObject =
        authenticatedJson(
            method = "POST",
            path = "/v1/cases",
            payload =
                JSONObject()
                    .put("booking_id", booking)
                    .put("kind", kind)
                    .put("description", description)
                    .put("photo_ids", JSONArray().apply { if (photo != null) put(photo) }),
            idempotencyKey = key,
        )

    /**
     * Upper bound on a downloaded photo body, 8 * 1024 * 1024 = 8,388,608 bytes; reading past it
     * fails the download.
     */
    private val maxPhotoBytes = 8 * 1024 * 1024

    suspend fun uploadEvidence(data: ByteArray, mime: String, key: String): JSONObject =
        uploadPhoto(data, mime, key, "evidence")

    suspend fun uploadListingPhoto(data: ByteArray, mime: String, key: String): JSONObject =
        uploadPhoto(data, mime, key, "listing")

    /**
     * Sends the whole ordered id list as the spot's photo set; the spot id is URL-encoded so it
     * stays one path segment.
     */
    suspend fun replaceListingPhotos(spot: String, photos: List<String>) = authenticatedJson(
        "PUT",
        "/v1/host/spots/${Uri.encode(spot)}/photos",
        JSONObject().put("photo_ids", JSONArray(photos)),
    )

    private fun parkingPassPath(id: String) =
        "/v1/bookings/${Uri.encode(id)}/parking-pass"

    /**
     * The requested id is handed to decode along with the response.
     */
    internal suspend fun parkingPass(id: String): ParkingPass =
        ParkingPass.decode(
            authenticatedRequest("GET", "$origin${parkingPassPath(id)}"),
            id,
        )

    suspend fun listingPhoto(id: String): ByteArray {
        var bearer = requireToken()
        // A 401 on the first attempt refreshes the token and retries once.
        for (attempt in 0..1) {
            // Blocking connection work runs on the IO dispatcher and comes back as a status/body
            // pair.
            val (status, body) = withContext(Dispatchers.IO) {
                val connection = URL("$origin/v1/media/${Uri.encode(id)}")
                    .openConnection() as HttpURLConnection
                try {
                    connection.instanceFollowRedirects = false // The bearer token never follows a redirect.
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Authorization", "Bearer $bearer")
                    val status = connection.responseCode
                    val body = if (status == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8_192)
                            while (true) {
                                val length = input.read(buffer)
                                if (length < 0) break
                                // Checked before each write, so a body of exactly maxPhotoBytes
                                // passes while one byte more throws IllegalArgumentException.
                                require(output.size() + length <= maxPhotoBytes)
                                output.write(buffer, 0, length)
                            }
                            output.toByteArray()
                        }
                    } else {
                        // Non-200 bodies are never read; this empty array is never returned to the
                        // caller.
                        ByteArray(0)
                    }
                    status to body
                } finally {
                    connection.disconnect()
                }
            }
            when (status) {
                HttpURLConnection.HTTP_OK -> return body
                // requireToken gets the rejected token and the next pass uses its result; a 401 on
                // the second pass leaves the loop.
                HttpURLConnection.HTTP_UNAUTHORIZED -> if (attempt == 0) bearer = requireToken(bearer)
                else -> break
            }
        }
        // Reached for any status other than 200 or 401, or after a 401 on both passes.
        throw ApiRequestException(
            ApiError("photo_unavailable", "Photo could not be loaded. Refresh the listing.", null),
        )
    }

    /**
     * The body must be 1 to 8,388,608 bytes of PNG or JPEG, or require throws before any request.
     * Only an "unauthorized" problem triggers the one retry; any other failure, or a failed retry,
     * reaches the caller. The same idempotency key is sent both times, so the second attempt
     * repeats the same upload.
     */
    private suspend fun uploadPhoto(data: ByteArray, mime: String, key: String?, purpose: String): JSONObject {
        require(data.size in 1..maxPhotoBytes && mime in setOf("image/png", "image/jpeg"))
        val firstToken = requireToken()
        return try {
            JSONObject(request("POST", "$origin/v1/media?purpose=$purpose", bearer = firstToken, idempotencyKey = key, binary = data, contentType = mime))
        } catch (error: ApiRequestException) {
            if (error.problem.code != "unauthorized") throw error
            val replacement = requireToken(firstToken)
            JSONObject(request("POST", "$origin/v1/media?purpose=$purpose", bearer = replacement, idempotencyKey = key, binary = data, contentType = mime))
        }
    }

    /**
     * Pages are appended in order until one has no nextCursor. A cursor seen before throws instead
     * of looping forever. For example, cursors "a", "b" and then "a" again fail on the third page.
     */
    private suspend fun hostCollection(path: String): List<JSONObject> {
        val items = mutableListOf<JSONObject>()
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        while (true) {
            val separator = if (cursor == null) "" else "?cursor=${Uri.encode(cursor)}"
            val page = HostCollectionPage.decode(authenticatedRequest("GET", "$origin$path$separator"))
            items += page.items
            val next = page.nextCursor ?: break
            if (!seenCursors.add(next)) error("Host listing returned a repeated page cursor")
            cursor = next
        }
        return items
    }

    private suspend fun authenticatedJson(method: String, path: String, payload: JSONObject, idempotencyKey: String? = null): JSONObject =
        JSONObject(authenticatedRequest(method, "$origin$path", payload = payload.toString(), idempotencyKey = idempotencyKey))

    private suspend fun requestJson(path: String, json: JSONObject): JSONObject =
        JSONObject(request("POST", "$origin$path", json.toString()))

    /**
     * This suspends until the worker resumes the continuation. Non-2xx statuses become
     * ApiRequestException, and connection errors are rethrown to the caller unchanged.
     */
    private suspend fun request(
        method: String,
        address: String,
        payload: String? = null,
        bearer: String? = null,
        idempotencyKey: String? = null,
        binary: ByteArray? = null,
        contentType: String = "application/json"
    ): String = suspendCancellableCoroutine { continuation ->
        check(isConfigured) { "SelvaLor API has not been configured" }
        val connection = URL(address).openConnection() as HttpURLConnection
        // The lock lets the cancellation handler set the flag, disconnect and cancel the worker as
        // one step. The flag is checked later by the worker and by the code after launch.
        val lifecycleLock = Any()
        val canceled = AtomicBoolean(false)
        val workerReference = AtomicReference<Job?>(null)
        continuation.invokeOnCancellation {
            synchronized(lifecycleLock) {
                canceled.set(true)
                connection.disconnect()
                workerReference.getAndSet(null)?.cancel()
            }
        }
        // The worker runs in the caller's context, so it is a child of the caller's job.
        val worker = CoroutineScope(continuation.context).launch(Dispatchers.IO) {
            try {
                if (canceled.get()) return@launch
                connection.requestMethod = method
                // With redirects off, a 3xx status takes the non-2xx path and is reported as a
                // failure.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
                if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey)
                if (binary != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    // Fixed-length streaming sends the body with its known size instead of
                    // buffering it first.
                    connection.setFixedLengthStreamingMode(binary.size)
                    connection.outputStream.use { output ->
                        output.write(binary)
                        output.flush()
                    }
                } else if (payload != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { output ->
                        output.write(payload.toByteArray())
                        output.flush()
                    }
                }
                val status = connection.responseCode
                // Error responses are read from errorStream so their body can be parsed into a
                // problem.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val data = stream.use { it.readBytes() }
                // If the call was canceled while the body was being read, the result is dropped
                // without resuming.
                if (canceled.get() || !coroutineContext.isActive) return@launch
                val text = String(data)
                if (status !in 200..299) {
                    throw ApiRequestException(
                        status,
                        parseProblem(text, "https://service.example/problems/request-failed", status, text.ifBlank { "Request failed" })
                    )
                }
                if (continuation.isActive) continuation.resume(text)
            } catch (error: Throwable) {
                // Errors, including those caused by a cancel-time disconnect, resume the caller
                // only while the call is still live.
                if (!canceled.get() && coroutineContext.isActive && continuation.isActive) continuation.resumeWithException(error)
            } finally {
                connection.disconnect()
            }
        }
        workerReference.set(worker)
        // Cancellation may have happened before the worker was stored; stop it right away then.
        if (canceled.get()) worker.cancel()
    }
}

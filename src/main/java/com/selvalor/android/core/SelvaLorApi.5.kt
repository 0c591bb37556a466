/*
 * Makes authenticated calls to a SelvaLor HTTP API, keeping a short-lived access token in memory
 * and renewing it from the refresh token in SessionStore. Calls go through authenticatedRequest,
 * which takes a token from requireToken and, on an "unauthorized" reply, asks once more while
 * passing the rejected token so the cached one is skipped. The mutex lets only one caller check or
 * refresh the token at a time, so concurrent callers don't refresh in parallel. The vehicle list
 * is fetched page by page, following cursors until none is returned.
 */
package com.selvalor.android.core

import android.net.Uri
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SelvaLorApi(private val secure: SessionStore, private val origin: String) {
    private val sessionMutex = Mutex()
    private var accessToken: String? = null
    private var accessExpiresAt: Instant = Instant.EPOCH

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
}

/*
 * Builds authenticated JSON calls to a remote API for booking cancellation and check-in, host
 * payout account setup, support cases and account deletion. Most methods only form a path and
 * payload and pass them to shared request helpers. Account deletion handles its own token life
 * cycle. It holds sessionMutex while it refreshes the cached access token, sends the request,
 * retries once after an unauthorized reply, and clears the session afterwards.
 */
package com.selvalor.android.core

import android.net.Uri
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class SelvaLorApi(
    private val origin: String,
    private val secure: SessionStore,
) {
    /**
     * Only requestDeletion takes this lock, so two deletion calls cannot refresh or clear the
     * session at the same time.
     */
    private val sessionMutex = Mutex()
    private var accessToken: String? = null
    /**
     * Starting at EPOCH makes the first deletion call treat the token as expired and refresh it.
     * For example, a token that expires 20 seconds from now also triggers a refresh, because now
     * plus 30 seconds is after it.
     */
    private var accessExpiresAt: Instant = Instant.EPOCH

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
}

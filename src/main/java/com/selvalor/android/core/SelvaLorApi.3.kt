/*
 * Wraps calls to a remote HTTP API rooted at origin and turns JSON responses into app objects,
 * either through decoder objects or through inline field checks. Ids and cursors are URI-encoded
 * before being joined into paths. Password reset holds a mutex so that clearing the session cannot
 * interleave with other work that takes the same lock.
 */
package com.selvalor.android.core

import android.net.Uri
import com.selvalor.android.AddressSelection
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SelvaLorApi(private val origin: String) {
    private val sessionMutex = Mutex()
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

}

/*
 * Holds a signed-in session for an HTTP API: the access token, its expiry and the user id in
 * memory, with the refresh token kept in SessionStore. Sign-in, restore, sign-out and
 * forgetAccessToken all run under one Mutex, so the session fields change one call at a time.
 * acceptSession is the one place that installs a session.
 */
package com.selvalor.android.core

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SelvaLorApi(
    baseUrl: String,
    private val secure: SessionStore,
    private val onSessionInvalidated: (() -> Unit)? = null,
) {
    /**
     * A base such as "host/ " becomes "host", so each appended path starts with a single slash.
     */
    private val origin = baseUrl.trim().trimEnd('/')
    private val sessionMutex = Mutex()
    private var accessToken: String? = null
    private var accessExpiresAt: Instant = Instant.EPOCH
    private var currentUserId: String? = null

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
}

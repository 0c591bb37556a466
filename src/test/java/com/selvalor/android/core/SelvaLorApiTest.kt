/*
 * Tests SelvaLorApi's base URL checks, its session handling and its error parsing, without any
 * server. MemoryStore keeps the refresh token in a field and counts clears, and the optional
 * callback passed to the API counts invalidations. Together these let a test see whether a failed
 * call dropped the session. Each request in this file fails before any connection is made, either
 * because the base URL is empty or because no refresh token is stored.
 */
package com.selvalor.android.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SelvaLorApiTest {
    /**
     * An in-memory SessionStore whose clears counter lets tests tell whether the session was
     * dropped.
     */
    private class MemoryStore(var token: String?) : SessionStore {
        var clears = 0
        override fun loadRefreshToken() = token
        override fun saveRefreshToken(token: String) { this.token = token }
        override fun clear() { token = null; clears++ }
    }

    @Test
    fun baseUrlMustBeHttpsWithoutUserInfo() {
        // Plain http, user info before the host, and a missing scheme are each rejected by the
        // constructor.
        listOf("http://service.example", "https://user@service.example", "service.example").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { SelvaLorApi(it, MemoryStore(null)) }
        }
        // A trailing slash and space still count as configured, while an empty base URL builds a
        // client that is not configured instead of throwing.
        assertTrue(SelvaLorApi("https://service.example/ ", MemoryStore(null)).isConfigured)
        val unconfigured = SelvaLorApi("", MemoryStore(null))
        assertFalse(unconfigured.isConfigured)
        // Every request fails before any connection is made.
        assertThrows(IllegalStateException::class.java) { runBlocking { unconfigured.register("a@b.example", "pw") } }
    }

    @Test
    fun missingRefreshTokenEndsTheSessionAndNotifiesOnce() {
        val store = MemoryStore(null)
        var invalidated = 0
        val api = SelvaLorApi("https://service.example", store) { invalidated++ }
        // With no stored refresh token, restoreSession fails as unauthorized even though it is
        // given a token string.
        val restore = assertThrows(ApiRequestException::class.java) { runBlocking { api.restoreSession("ignored") } }
        assertEquals("unauthorized", restore.problem.code)
        val call = assertThrows(ApiRequestException::class.java) { runBlocking { api.accountProfile() } }
        assertEquals("unauthorized", call.problem.code)
        // Each of the two failures clears the store and calls the callback once, and afterwards
        // the API holds no access token and no user id.
        assertEquals(2, invalidated)
        assertEquals(2, store.clears)
        assertNull(api.accessToken)
        assertNull(api.currentUserId)
    }

    @Test
    fun failedRefreshOtherThanUnauthorizedKeepsTheStoredToken() {
        val store = MemoryStore("refresh-1")
        var invalidated = 0
        // The empty base URL makes the refresh fail with IllegalStateException, which is not an
        // unauthorized error, so the stored token stays and the callback never runs.
        val api = SelvaLorApi("", store) { invalidated++ }
        assertThrows(IllegalStateException::class.java) { runBlocking { api.accountProfile() } }
        assertEquals("refresh-1", store.token)
        assertEquals(0, invalidated)
        // A blank token stops sign-out before the request, and the stored session stays.
        store.token = null
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.signOut(" ") } }
        assertEquals(0, store.clears)
    }

    @Test
    fun errorBodiesBecomeProblems() {
        val type = "https://service.example/problems/request-failed"
        // The blank request_id becomes null in the parsed ApiError.
        val body = """{"error":{"code":"hold_expired","message":"Hold expired.","request_id":" "}}"""
        assertEquals(ApiError("hold_expired", "Hold expired.", null), parseProblem(body, type, 409, body))
        // A body that is not JSON, returned with a 401 status, maps to the unauthorized code.
        assertEquals("unauthorized", parseProblem("<html>", type, 401, "<html>").code)
        // An empty body with a 502 status yields request_failed with the message Request failed.
        assertEquals(ApiError("request_failed", "Request failed", null), parseProblem("", type, 502, "Request failed"))
        // An error object without a message falls back to request_failed, discarding the code it
        // carried.
        assertEquals("request_failed", parseProblem("""{"error":{"code":"x"}}""", type, 400, "d").code)
    }
}

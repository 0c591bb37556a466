/*
 * Replacement for the app's backend (part of ApiServer, used by the tests and the local start):
 * accounts with PBKDF2-hashed passwords, access tokens that expire, refresh tokens that rotate
 * (a reused one ends its whole session), single-use expiring email-link tokens for verification and
 * password reset, the profile, account deletion, push devices and the driver's vehicles.
 */
package com.selvalor.stub.api

import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

internal class Account(val id: String, val email: String, var passwordHash: String, val createdAt: Instant) {
    var emailVerified = false
    var deleted = false
    var payoutStatus = "not_started"
    val vehicles = ArrayList<JSONObject>()
    val pushDevices = HashMap<String, JSONObject>()
    /** End of a SelvaLor Plus membership; only the billing hook (test code) sets it. */
    var plusValidUntil: Instant? = null
}

internal class Session(val userId: String, val family: String, val expiresAt: Instant)

internal class RefreshGrant(val userId: String, val family: String, val expiresAt: Instant) {
    var used = false
}

internal class EmailToken(val userId: String, val kind: String, val expiresAt: Instant) {
    var used = false
}

private val ACCESS_TTL = Duration.ofMinutes(15)
private val REFRESH_TTL = Duration.ofDays(30)
private val VERIFY_TTL = Duration.ofHours(24)
private val RESET_TTL = Duration.ofHours(1)
private const val ITERATIONS = 10_000
private val VEHICLE_TYPES = setOf("compact", "sedan", "suv", "truck", "van")

private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

internal fun ApiServer.hashPassword(password: String): String {
    val salt = ByteArray(16).also(random::nextBytes)
    val encoder = Base64.getEncoder()
    return "pbkdf2-sha256:" + encoder.encodeToString(salt) + ":" + encoder.encodeToString(pbkdf2(password, salt))
}

private fun passwordMatches(password: String, stored: String): Boolean {
    val (_, salt, hash) = stored.split(':')
    val decoder = Base64.getDecoder()
    return java.security.MessageDigest.isEqual(pbkdf2(password, decoder.decode(salt)), decoder.decode(hash))
}

private fun JSONObject.email(): String {
    val email = text("email", 254).lowercase()
    if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) invalid("Enter a valid email address.")
    return email
}

private fun JSONObject.password(key: String): String {
    val password = opt(key) as? String ?: invalid("Enter a password.")
    if (password.length !in 8..128) invalid("Use a password of 8 to 128 characters.")
    return password
}

internal fun ApiServer.accountByEmail(email: String) = accounts.values.firstOrNull { !it.deleted && it.email == email }

internal fun ApiServer.createAccount(email: String, password: String, now: Instant) =
    Account(newId(), email, hashPassword(password), now).also { accounts[it.id] = it }

internal fun ApiServer.authenticate(header: String?, now: Instant): Account {
    val session = header?.takeIf { it.startsWith("Bearer ") }?.let { sessions[it.substring(7).trim()] }
    if (session == null || !now.isBefore(session.expiresAt)) fail(401, "unauthorized", "Sign in to continue.")
    return accounts[session.userId]?.takeIf { !it.deleted } ?: fail(401, "unauthorized", "Sign in to continue.")
}

private fun ApiServer.issueSession(account: Account, family: String, now: Instant): JSONObject {
    val access = token()
    val refresh = token()
    sessions[access] = Session(account.id, family, now + ACCESS_TTL)
    refreshGrants[refresh] = RefreshGrant(account.id, family, now + REFRESH_TTL)
    return JSONObject()
        .put("access_token", access).put("token_type", "Bearer").put("access_expires_at", ts(now + ACCESS_TTL))
        .put("refresh_token", refresh)
        .put("user", JSONObject().put("id", account.id).put("email", account.email).put("email_verified", account.emailVerified))
}

private fun ApiServer.endSessions(match: (String, String) -> Boolean) {
    sessions.values.removeIf { match(it.userId, it.family) }
    refreshGrants.values.removeIf { match(it.userId, it.family) }
}

private fun ApiServer.mailLink(account: Account, kind: String, now: Instant) {
    val token = token()
    emailTokens[token] = EmailToken(account.id, kind, now + if (kind == "verify") VERIFY_TTL else RESET_TTL)
    if (kind == "verify") {
        val link = "https://app-links.example/auth/verify-email?token=$token"
        sendMail(account.email, "Verify your SelvaLor email", "Open this link within 24 hours to verify your email:\n$link", link)
    } else {
        val link = "https://app-links.example/auth/reset-password?token=$token"
        sendMail(account.email, "Reset your SelvaLor password", "Open this link within 1 hour to choose a new password:\n$link", link)
    }
}

/** The account an unused, unexpired link token of [kind] belongs to; the token is used up. */
private fun ApiServer.redeem(token: String, kind: String, now: Instant): Account {
    val entry = emailTokens[token]?.takeIf { it.kind == kind && !it.used && now.isBefore(it.expiresAt) }
    val account = entry?.let { accounts[it.userId] }?.takeIf { !it.deleted }
        ?: fail(400, "invalid_token", "This link is invalid or has expired. Request a new email.")
    entry.used = true
    return account
}

private fun vehicle(body: JSONObject, id: String, createdAt: String): JSONObject {
    val state = body.text("issuing_state", 2).uppercase()
    if (!Regex("[A-Z]{2}").matches(state)) invalid("Use the two-letter issuing state.")
    val type = body.text("vehicle_type", 20)
    if (type !in VEHICLE_TYPES) invalid("Vehicle type must be compact, sedan, suv, truck or van.")
    return JSONObject()
        .put("id", id).put("plate", body.text("plate", 16)).put("issuing_state", state).put("vehicle_type", type)
        .put("make", body.text("make", 40)).put("model", body.text("model", 40)).put("color", body.text("color", 40))
        .put("created_at", createdAt)
}

private fun Call.ownVehicle(): Int = me.vehicles.indexOfFirst { it.getString("id") == param("id") }.takeIf { it >= 0 } ?: notFound("This vehicle")

internal fun ApiServer.accountRoutes(): List<Route> = listOf(
    // The answer is the same whether or not the email is taken, so it tells nobody who has an account.
    route("POST", "/v1/auth/register", auth = false) { c ->
        val email = c.body.email()
        val password = c.body.password("password")
        val account = accountByEmail(email) ?: createAccount(email, password, c.now)
        if (!account.emailVerified) mailLink(account, "verify", c.now)
        ok(JSONObject().put("status", "accepted").put("email", email), 202)
    },
    route("POST", "/v1/auth/login", auth = false) { c ->
        val account = accountByEmail(c.body.email())
        val password = c.body.opt("password") as? String ?: invalid("Enter a password.")
        if (account == null || !passwordMatches(password, account.passwordHash)) {
            fail(401, "invalid_credentials", "Email or password is incorrect.")
        }
        ok(issueSession(account, newId(), c.now))
    },
    route("POST", "/v1/auth/refresh", auth = false) { c ->
        val grant = refreshGrants[c.body.text("refresh_token", 200)]
        val account = grant?.let { accounts[it.userId] }
        when {
            grant == null || account == null || account.deleted || !c.now.isBefore(grant.expiresAt) ->
                fail(401, "unauthorized", "Your session has ended. Sign in again.")
            // A rotated token presented again means it leaked: the whole session ends.
            grant.used -> {
                endSessions { _, family -> family == grant.family }
                fail(401, "unauthorized", "Your session has ended. Sign in again.")
            }
        }
        grant.used = true
        ok(issueSession(account, grant.family, c.now))
    },
    route("POST", "/v1/auth/logout", auth = false) { c ->
        refreshGrants[c.body.text("refresh_token", 200)]?.let { grant -> endSessions { _, family -> family == grant.family } }
        noContent()
    },
    route("POST", "/v1/auth/forgot-password", auth = false) { c ->
        accountByEmail(c.body.email())?.let { mailLink(it, "reset", c.now) }
        ok(JSONObject().put("status", "accepted"), 202)
    },
    route("POST", "/v1/auth/resend-verification", auth = false) { c ->
        accountByEmail(c.body.email())?.takeIf { !it.emailVerified }?.let { mailLink(it, "verify", c.now) }
        ok(JSONObject().put("status", "accepted"), 202)
    },
    route("POST", "/v1/auth/verify-email", auth = false) { c ->
        val account = redeem(c.body.text("token", 100), "verify", c.now)
        account.emailVerified = true
        ok(JSONObject().put("email_verified", true))
    },
    route("POST", "/v1/auth/reset-password", auth = false) { c ->
        val password = c.body.password("new_password")
        val account = redeem(c.body.text("token", 100), "reset", c.now)
        account.passwordHash = hashPassword(password)
        emailTokens.values.filter { it.userId == account.id && it.kind == "reset" }.forEach { it.used = true }
        endSessions { userId, _ -> userId == account.id }
        ok(JSONObject().put("status", "password_changed"))
    },
    // SelvaLor Plus is sold by a billing service; this server grants no membership by itself, so the
    // field is absent until the billing hook (grantPlus, test code only) has set one.
    route("GET", "/v1/me") { c ->
        ok(JSONObject().put("id", c.me.id).put("email", c.me.email).put("email_verified", c.me.emailVerified).put("created_at", ts(c.me.createdAt))
            .apply { c.me.plusValidUntil?.let { put("selvalor_plus", JSONObject().put("valid_until", ts(it))) } })
    },
    route("POST", "/v1/me/deletion") { c ->
        c.body.optText("reason", 500)
        c.me.deleted = true
        endSessions { userId, _ -> userId == c.me.id }
        ok(JSONObject().put("status", "scheduled").put("requested_at", ts(c.now)), 202)
    },
    route("PUT", "/v1/push-devices/{installation}") { c ->
        val platform = c.body.text("platform", 20)
        if (platform != "android" && platform != "ios") invalid("platform must be android or ios.")
        val device = JSONObject().put("installation", c.param("installation").also { if (it.isBlank() || it.length > 128) invalid("The installation id is invalid.") })
            .put("platform", platform).put("token", c.body.text("token", 4096)).put("updated_at", ts(c.now))
        c.me.pushDevices[c.param("installation")] = device
        ok(JSONObject(device.toString()).apply { remove("token") })
    },
    route("GET", "/v1/vehicles") { c -> ok(page(c.me.vehicles, c.query["cursor"], 10, { it.getString("id") }) { it }) },
    route("POST", "/v1/vehicles") { c -> ok(vehicle(c.body, newId(), ts(c.now)).also { c.me.vehicles += it }, 201) },
    route("PATCH", "/v1/vehicles/{id}") { c ->
        val index = c.ownVehicle()
        val old = c.me.vehicles[index]
        ok(vehicle(c.body, old.getString("id"), old.getString("created_at")).also { c.me.vehicles[index] = it })
    },
    route("DELETE", "/v1/vehicles/{id}") { c -> c.me.vehicles.removeAt(c.ownVehicle()); noContent() },
)

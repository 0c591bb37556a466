/*
 * Replacement for the app's backend at https://service.example, used by the tests and the local
 * start (the real service can't be had). It is a small HTTPS server in the same JVM, on
 * 127.0.0.1:443 with the certificate from the test.tls.dir system property, that serves the /v1
 * contract from in-memory state and the public listing photos of https://listings.example. This
 * file holds the core: start and stop, TLS, routing, the error body, idempotency replays, paging,
 * the outbox of mail the server would send, and the hooks that stand in for a payment provider's
 * and a billing service's notices (only test code marks anything paid or grants a membership).
 */
package com.selvalor.stub.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The running replacement server. Create it after Robolectric's setup (in @Before), because its
 * TLS must use the Conscrypt provider that Robolectric installs, and stop it in @After.
 */
class ApiServer private constructor(dataDir: File, outboxDir: File) {
    /** Server time. Tests may set a fixed or offset clock to pass hold expiries, check-in windows or ends. */
    @Volatile var clock: Clock = Clock.systemUTC()

    /** Booking checkout answers with a PaymentIntent for the in-app payment sheet instead of the hosted page. */
    @Volatile var inAppPayments = false

    private val mailbox = Outbox(outboxDir)
    internal val lock = Any()
    internal val random = SecureRandom()
    internal var taxPercent = 0
    internal val accounts = LinkedHashMap<String, Account>()
    internal val sessions = HashMap<String, Session>()
    internal val refreshGrants = HashMap<String, RefreshGrant>()
    internal val emailTokens = HashMap<String, EmailToken>()
    internal val properties = LinkedHashMap<String, Property>()
    internal val spots = LinkedHashMap<String, Spot>()
    internal val addresses = ArrayList<JSONObject>()
    internal val quotes = HashMap<String, Quote>()
    internal val bookings = LinkedHashMap<String, Booking>()
    internal val cases = LinkedHashMap<String, SupportCase>()
    internal val media = HashMap<String, Media>()
    internal val offers = LinkedHashMap<String, Offer>()
    internal val orders = LinkedHashMap<String, Order>()
    private val replays = HashMap<String, Pair<String, Reply>>()
    private val routes: List<Route>
    private lateinit var http: HttpsServer
    private lateinit var workers: ExecutorService

    init {
        loadSeed(dataDir, clock.instant())
        routes = accountRoutes() + discoveryRoutes() + bookingRoutes() + caseRoutes() + hostRoutes() + publicRoutes()
    }

    /** Mail the server has sent since it started, oldest first. */
    val outbox: List<Mail> get() = mailbox.all()

    /** The newest mail sent to [email], or null. */
    fun lastMail(email: String): Mail? = outbox.lastOrNull { it.to.equals(email.trim(), ignoreCase = true) }

    /** What the payment provider's notice does: a booking whose checkout was started becomes confirmed. */
    fun markBookingPaid(bookingId: String) = synchronized(lock) { clock.instant().let { tick(it); payBooking(bookingId, it) } }

    /** What the payment provider's notice does: a public order whose checkout was started becomes paid. */
    fun markPublicOrderPaid(orderId: String) = synchronized(lock) { clock.instant().let { tick(it); payOrder(orderId, it) } }

    /** What the billing service's notice does: [email]'s SelvaLor Plus membership runs until [validUntil]. */
    fun grantPlus(email: String, validUntil: Instant) = synchronized(lock) { accountByEmail(email.trim().lowercase())!!.plusValidUntil = validUntil }

    fun stop() {
        http.stop(0)
        workers.shutdownNow()
    }

    private fun listen(port: Int) {
        val dir = System.getProperty("test.tls.dir") ?: error("test.tls.dir is not set (see the surefire argLine)")
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "server.p12")).use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Robolectric puts Conscrypt first JVM-wide; the JDK's own TLS engine then fails to start.
        val conscrypt = Security.getProvider("Conscrypt")
        val tls = if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS")
        tls.init(factory.keyManagers, null, null)
        workers = Executors.newFixedThreadPool(4) { task -> Thread(task, "api-server").apply { isDaemon = true } }
        http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = workers
            createContext("/") { handle(it) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val requestId = hex(16)
        val reply = try {
            val bytes = exchange.requestBody.use { it.readBytes() }
            synchronized(lock) { dispatch(exchange, bytes) }
        } catch (failure: ApiFailure) {
            problem(failure.status, failure.code, failure.message, requestId)
        } catch (error: Exception) {
            error.printStackTrace()
            problem(500, "server_error", "SelvaLor could not complete this request. Try again.", requestId)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.responseHeaders.add("X-Request-Id", requestId)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange, bytes: ByteArray): Reply {
        val now = clock.instant()
        tick(now)
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        if (host == "listings.example") return listingPhoto(method, path)
        val matches = routes.mapNotNull { route -> route.match(path)?.let { route to it } }
        if (matches.isEmpty()) notFound("This address")
        val (route, params) = matches.firstOrNull { it.first.method == method }
            ?: fail(405, "method_not_allowed", "This method is not allowed here.")
        val call = Call(params, query(exchange.requestURI.rawQuery), exchange.requestHeaders.getFirst("Content-Type"), bytes, now)
        if (route.auth) call.user = authenticate(exchange.requestHeaders.getFirst("Authorization"), now)
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        val user = call.user
        if (key == null || user == null || method == "GET") return route.handler(call)
        // A repeated key with the same request replays the first success; with another request it is refused.
        if (key.isBlank() || key.length > 255) invalid("The Idempotency-Key header is invalid.")
        val fingerprint = sha256("$method ${exchange.requestURI.rawPath}?${exchange.requestURI.rawQuery}\n") + sha256(bytes)
        replays["${user.id}|$key"]?.let { (seen, reply) ->
            if (seen != fingerprint) fail(409, "idempotency_conflict", "This request key was already used for a different request.")
            return reply
        }
        return route.handler(call).also { if (it.status in 200..299) replays["${user.id}|$key"] = fingerprint to it }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** Lazy state changes that depend only on time: expired holds and claims, ended reservations. */
    private fun tick(now: Instant) {
        advanceBookings(now)
        expireOrders(now)
    }

    internal fun sendMail(to: String, subject: String, text: String, link: String) = mailbox.send(Mail(to, subject, text, link, clock.instant()))

    internal fun newId(): String = UUID.randomUUID().toString()

    /** 32 random bytes in base64url without padding: 43 characters, the shape AuthLink accepts. */
    internal fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        /** Starts the server; its data files come from api.data.dir (default stubs/api/data). */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 443): ApiServer = ApiServer(
            File(System.getProperty("api.data.dir") ?: "stubs/api/data"),
            File(System.getProperty("api.outbox.dir") ?: "target/outbox"),
        ).also { allowPatch(); it.listen(port) }

        /**
         * Android's HttpURLConnection sends PATCH, but the JDK's, which the app gets under
         * Robolectric, has no PATCH in its method list: this puts it in place of TRACE, which the
         * app never sends (needs --add-opens java.base/java.net=ALL-UNNAMED, set in the pom).
         */
        private fun allowPatch() {
            val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            val methods = field.get(null) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }
    }
}

/** One mail the server would send; [link] is the https://app-links.example/auth/… link it carries. */
class Mail(val to: String, val subject: String, val text: String, val link: String, val sentAt: Instant)

/** Sent mail, kept in memory and appended to outbox.txt in [dir]. */
private class Outbox(private val dir: File) {
    private val mails = ArrayList<Mail>()

    fun all(): List<Mail> = synchronized(mails) { mails.toList() }

    fun send(mail: Mail) {
        synchronized(mails) { mails += mail }
        dir.mkdirs()
        File(dir, "outbox.txt").appendText("Date: ${ts(mail.sentAt)}\nTo: ${mail.to}\nSubject: ${mail.subject}\n\n${mail.text}\n\n")
    }
}

internal class Route(val method: String, path: String, val auth: Boolean, val handler: (Call) -> Reply) {
    private val segments = path.trim('/').split('/')

    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segments.size) return null
        val params = HashMap<String, String>()
        segments.forEachIndexed { index, segment ->
            if (segment.startsWith("{")) params[segment.trim('{', '}')] = path[index] else if (segment != path[index]) return null
        }
        return params
    }
}

internal fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Reply) = Route(method, path, auth, handler)

internal class Call(
    private val params: Map<String, String>,
    val query: Map<String, String>,
    val contentType: String?,
    val bytes: ByteArray,
    val now: Instant,
) {
    var user: Account? = null
    val me: Account get() = user!!

    fun param(name: String): String = params.getValue(name)

    val body: JSONObject by lazy {
        runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: invalid("The request body must be a JSON object.")
    }

    fun requireVerified() {
        if (!me.emailVerified) fail(403, "email_unverified", "Verify your email before continuing.")
    }
}

internal class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

internal fun ok(json: JSONObject, status: Int = 200) = Reply(status, json.toString().toByteArray())

internal fun noContent() = Reply(204, ByteArray(0))

internal class ApiFailure(val status: Int, val code: String, override val message: String) : RuntimeException(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiFailure(status, code, message)

internal fun invalid(message: String): Nothing = fail(400, "validation_error", message)

internal fun notFound(what: String): Nothing = fail(404, "not_found", "$what was not found.")

/** The app's error body ({"error":{code,message,request_id}}) with the problem-details fields beside it. */
private fun problem(status: Int, code: String, message: String, requestId: String): Reply = ok(
    JSONObject()
        .put("type", "https://service.example/problems/$code").put("title", code.replace('_', ' ')).put("status", status)
        .put("detail", message).put("code", code)
        .put("error", JSONObject().put("code", code).put("message", message).put("request_id", requestId)),
    status,
)

private val TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** UTC with exactly three fraction digits, so the strings also sort in time order. */
internal fun ts(instant: Instant): String = TIME.format(instant)

internal fun sha256(text: String) = sha256(text.toByteArray())

internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * One page of [all] as {"items", "next_cursor"}; next_cursor is always present (null on the last
 * page). With [byId] the cursor is the id of the page's last item, otherwise an opaque offset.
 */
internal fun <T> page(all: List<T>, cursor: String?, size: Int, byId: ((T) -> String)? = null, render: (T) -> JSONObject): JSONObject {
    val from = when {
        cursor == null -> 0
        byId != null -> all.indexOfFirst { byId(it) == cursor }.takeIf { it >= 0 }?.plus(1)
        else -> runCatching { String(Base64.getUrlDecoder().decode(cursor)).removePrefix("offset:").toInt() }.getOrNull()?.takeIf { it in 1..all.size }
    } ?: invalid("The page cursor is invalid or has expired.")
    val items = all.drop(from).take(size)
    val end = from + items.size
    val next = when {
        end >= all.size -> null
        byId != null -> byId(items.last())
        else -> Base64.getUrlEncoder().withoutPadding().encodeToString("offset:$end".toByteArray())
    }
    return JSONObject().put("items", JSONArray(items.map(render))).put("next_cursor", next ?: JSONObject.NULL)
}

/** A required string, trimmed, non-blank and at most [max] UTF-8 bytes. */
internal fun JSONObject.text(key: String, max: Int = 2000): String {
    val value = (opt(key) as? String)?.trim() ?: invalid("Enter $key.")
    if (value.isEmpty() || value.toByteArray().size > max) invalid("$key must be 1 to $max UTF-8 bytes.")
    return value
}

/** An optional string: missing or null gives null, anything else must pass [text]. */
internal fun JSONObject.optText(key: String, max: Int = 2000): String? = if (isNull(key)) null else text(key, max)

/** The first of [keys] that is present and not null (for fields whose wire name has more than one form). */
internal fun JSONObject.firstKey(vararg keys: String): String = keys.firstOrNull { !isNull(it) } ?: keys.first()

internal fun JSONObject.integer(key: String): Long = when (val value = opt(key)) {
    is Int, is Long -> (value as Number).toLong()
    else -> invalid("$key must be a whole number.")
}

internal fun JSONObject.number(key: String, range: ClosedFloatingPointRange<Double>): Double =
    ((opt(key) as? Number)?.toDouble() ?: invalid("$key must be a number.")).takeIf { it.isFinite() && it in range } ?: invalid("$key is out of range.")

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { optJSONObject(it) ?: invalid("Each entry must be an object.") }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { opt(it) as? String ?: invalid("Each entry must be a string.") }

internal fun ceilDiv(a: Long, b: Long) = (a + b - 1) / b

/** Great-circle distance in metres. */
internal fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}

/** lat, lng and radius_m of a nearby query. */
internal fun Map<String, String>.area(): Triple<Double, Double, Int> {
    val lat = get("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: invalid("lat must be between -90 and 90.")
    val lng = get("lng")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: invalid("lng must be between -180 and 180.")
    val radius = get("radius_m")?.toIntOrNull()?.takeIf { it in 1..50_000 } ?: invalid("radius_m must be 1 to 50000.")
    return Triple(lat, lng, radius)
}

/*
 * Wraps SelvaLor HTTP endpoints as suspend functions that each end in request, which runs one
 * HttpURLConnection call on the IO dispatcher and resumes the caller with the response body or an
 * ApiRequestException. Photo uploads retry once with a new token after an "unauthorized" problem,
 * and host listings follow page cursors until none is left.
 */
package com.selvalor.android.core

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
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
import org.json.JSONObject

class SelvaLorApi {
    /**
     * Trailing slashes are trimmed so that joining origin with a path that starts with "/" gives a
     * single slash.
     */
    private val origin = URL("https://api.service.example").toString().trimEnd('/')

    /**
     * The body must be 1 to 8,388,608 bytes of PNG or JPEG, or require throws before any request.
     * Only an "unauthorized" problem triggers the one retry; any other failure, or a failed retry,
     * reaches the caller. The same idempotency key is sent both times, so the second attempt
     * repeats the same upload.
     */
    private suspend fun uploadPhoto(data: ByteArray, mime: String, key: String?, purpose: String): JSONObject {
        require(data.size in 1..8_388_608 && mime in setOf("image/png", "image/jpeg"))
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

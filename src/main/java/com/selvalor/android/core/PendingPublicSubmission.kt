/*
 * Holds a queued submission as a key and JSON body text, and round-trips it through a JSON
 * envelope string; both construction and decoding reject a blank key or a body that isn't a JSON
 * object.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class PendingPublicSubmission(val key: String, val body: String) {
    init {
        require(
            key.isNotBlank() && try {
                // Parsing here only validates; the body stays the original string.
                JSONObject(body)
                true
            } catch (e: Exception) {
                false
            },
        ) { "Invalid pending public submission" }
    }

    fun encode(): String = JSONObject().put("key", key).put("body", body).toString()

    override fun toString(): String = "PendingPublicSubmission([redacted])"

    companion object {
        fun decode(raw: String): PendingPublicSubmission =
            try {
                val envelope = JSONObject(raw)
                // The as? cast rejects non-string values such as numbers, and a missing key throws
                // from the lookup.
                val key = envelope["key"] as? String ?: error("Invalid field")
                val body = envelope["body"] as? String ?: error("Invalid field")
                PendingPublicSubmission(key, body)
            } catch (e: Exception) {
                // Every failure, including the init check, becomes this one exception with a fixed
                // message.
                throw IllegalArgumentException("Invalid pending public submission")
            }
    }
}

/*
 * Parses a server error body's nested "error" object into an ApiError, throwing JSONException when
 * the code or message is missing.
 */
package com.selvalor.android.core

import org.json.JSONException
import org.json.JSONObject

internal object ApiErrorDecoder {
    @Throws(JSONException::class)
    fun decode(raw: String): ApiError {
        val details = JSONObject(raw).getJSONObject("error")
        return ApiError(
            code = details.getString("code"),
            message = details.getString("message"),
            requestId = details.optNonBlankString("request_id"),
        )
    }
}

/**
 * Reads a failed response's body with ApiErrorDecoder. A body in any other form becomes a problem
 * whose code is the last segment of type ("request-failed" gives "request_failed") and whose message
 * is detail; an unreadable 401 still counts as "unauthorized", so the session rules apply to it.
 */
fun parseProblem(text: String, type: String, status: Int, detail: String): ApiError =
    try {
        ApiErrorDecoder.decode(text)
    } catch (_: JSONException) {
        ApiError(if (status == 401) "unauthorized" else type.substringAfterLast('/').replace('-', '_'), detail, null)
    }

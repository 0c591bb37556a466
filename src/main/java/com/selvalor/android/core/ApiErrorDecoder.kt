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

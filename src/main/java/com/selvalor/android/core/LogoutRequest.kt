/*
 * Builds the sign-out request body, sending the saved refresh token as refresh_token.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class LogoutRequest(val refreshToken: String) {
    fun toJson(): JSONObject {
        // A blank token fails here, before any request is built.
        if (refreshToken.isBlank()) throw IllegalArgumentException("A saved session is required to sign out")
        return JSONObject().put("refresh_token", refreshToken)
    }
}

/*
 * Stores the refresh token in the app's private SharedPreferences, which no other app can read.
 * Writes are committed before they return, so a rotated token is on disk before it is used.
 */
package com.selvalor.android.core

import android.content.Context

class SecureSession(context: Context) : SessionStore {
    private val preferences = context.getSharedPreferences("selvalor_session", Context.MODE_PRIVATE)

    /**
     * A missing or blank value reads as no session.
     */
    override fun loadRefreshToken(): String? =
        preferences.getString("refresh_token", null)?.takeIf(String::isNotBlank)

    override fun saveRefreshToken(token: String) {
        preferences.edit().putString("refresh_token", token).commit()
    }

    override fun clear() {
        preferences.edit().remove("refresh_token").commit()
    }
}

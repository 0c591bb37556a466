/*
 * Keeps the refresh token that outlives the process; SelvaLorApi saves it on every sign-in or
 * refresh, reads it to renew the access token and clears it when the session ends.
 */
package com.selvalor.android.core

interface SessionStore {
    fun loadRefreshToken(): String?

    fun saveRefreshToken(token: String)

    fun clear()
}

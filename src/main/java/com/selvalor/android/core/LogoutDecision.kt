/*
 * The local session may be discarded only after the server confirms revocation.
 */
package com.selvalor.android.core

object LogoutDecision {
    fun canDiscardLocalSession(serverRevoked: Boolean): Boolean = serverRevoked
}

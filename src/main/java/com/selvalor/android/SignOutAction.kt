/*
 * Signs the user out by revoking the stored refresh token on the server, then drops the local
 * session when the logout policy allows it. Busy is held for the whole call. Failure paths leave
 * the local session and password in place.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.LogoutDecision
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SessionStore
import java.util.concurrent.CancellationException

internal suspend fun signOutAction(
    secure: SessionStore,
    api: SelvaLorApi,
    onSignedOut: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>,
) {
    busy.value = true
    try {
        // A storage read failure stops before any network call, and finally still resets busy.
        val refresh = try { secure.loadRefreshToken() } catch (_: Exception) {
            message.value = UiFeedback.warning("Could not read the saved session. Sign out could not be confirmed.")
            return
        }
        if (refresh == null) {
            // With neither token, the session is already gone and is cleared locally. An access
            // token without a refresh token cannot be revoked, so nothing is discarded.
            if (api.accessToken == null) {
                onPasswordValueChange(""); localPassword.value = ""
                onSignedOut()
                message.value = UiFeedback.info("Your session has ended. Sign in to continue.")
            } else {
                message.value = UiFeedback.warning("Could not read the saved session. Sign out could not be confirmed.")
            }
            return
        }

        var serverLoggedOut = false
        try { api.signOut(refresh); serverLoggedOut = true } catch (error: CancellationException) { throw error } catch (_: Exception) {
            message.value = UiFeedback.warning("Could not sign out. Check your connection and try again.")
        }

        // The local session is only dropped when the logout policy allows it.
        if (LogoutDecision.canDiscardLocalSession(serverLoggedOut)) {
            onPasswordValueChange(""); localPassword.value = ""
            message.value = UiFeedback.success("Signed out.")
            onSignedOut()
        }
    } finally {
        busy.value = false
    }
}

/*
 * Submits the account form for the current mode: sign in, register or request a password reset,
 * each with the trimmed email. Busy stays true for the whole call, and exactly one feedback
 * message describes the outcome.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

internal suspend fun accountSubmit(
    api: SelvaLorApi,
    password: String,
    onSignedIn: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    mode: MutableState<AccountMode>,
    email: MutableState<String>,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>,
) {
    busy.value = true
    message.value = null
    try {
        // Returning here still runs the finally block, so busy is reset.
        if (!api.isConfigured) {
            message.value = UiFeedback.warning("Account access is temporarily unavailable. Please try again later.")
            return
        }
        when (mode.value) {
            AccountMode.LOGIN -> {
                val payload = api.signIn(email.value.trim(), password)
                // The caller's password and the local copy are cleared only after the request
                // returns, so a failed attempt keeps the typed password.
                onPasswordValueChange(""); localPassword.value = ""
                // A missing user object or flag counts as unverified, so onSignedIn gets true only
                // for an explicit true.
                val emailVerified = payload.optJSONObject("user")?.optBoolean("email_verified") == true
                onSignedIn(emailVerified)
                message.value = UiFeedback.success("Signed in.")
            }

            AccountMode.REGISTER -> {
                api.register(email.value.trim(), password)
                onPasswordValueChange(""); localPassword.value = ""
                message.value = UiFeedback.info(
                    "Registration request received. If this account needs verification, instructions will arrive by email."
                )
            }

            AccountMode.RECOVER -> {
                api.forgotPassword(email.value.trim())
                message.value = UiFeedback.info(
                    "If this email has a SelvaLor account, password reset instructions will arrive."
                )
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not shown as a connection error by the generic catch
        // below.
        throw error
    } catch (error: ApiRequestException) {
        message.value = UiFeedback.error(error.problem.message)
    } catch (_: Exception) {
        message.value = UiFeedback.error("Could not connect to SelvaLor. Please try again.")
    } finally {
        busy.value = false
    }
}

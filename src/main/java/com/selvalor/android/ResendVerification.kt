/*
 * Asks the API to resend a verification link to targetEmail while busy is held, then posts an info
 * message on success. Cancellation is rethrown. Other exceptions go to
 * accountResendVerificationErrorFeedback together with a lambda that clears the password and signs
 * out.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

internal suspend fun resendVerification(
    api: SelvaLorApi,
    targetEmail: String,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    onSignedOut: () -> Unit,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>
) {
    busy.busy = true
    try {
        api.resendVerification(targetEmail)
        message.message = UiFeedback.info("If this email needs verification, a new link will arrive.")
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        message.message = accountResendVerificationErrorFeedback(error) {
            setPassword(onPasswordValueChange, localPassword, "")
            onSignedOut()
        }
    } finally {
        busy.busy = false
    }
}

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
    busy.setBusy(true)
    try {
        api.resendVerification(targetEmail)
        message.setMessage(UiFeedback.info("If this email needs verification, a new link will arrive."))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        message.setMessage(accountResendVerificationErrorFeedback(error) {
            localPassword.setPassword(onPasswordValueChange, "")
            onSignedOut()
        })
    } finally {
        busy.setBusy(false)
    }
}

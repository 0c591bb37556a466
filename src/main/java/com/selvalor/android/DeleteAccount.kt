/*
 * Asks the API to delete the account while the busy flag is held, then clears the password, signs
 * out and posts a success message. An ApiRequestException shows its problem message, and any other
 * exception shows a connection warning.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

internal suspend fun deleteAccount(
    api: SelvaLorApi,
    onSignedOut: () -> Unit,
    busy: MutableState<Boolean>,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>,
    message: MutableState<UiFeedback?>
) {
    busy.setBusy(true)
    try {
        api.requestDeletion()
        localPassword.setPassword(onPasswordValueChange, "")
        onSignedOut()
        message.setMessage(UiFeedback.success("Account access is disabled. Your deletion request is with support."))
    } catch (cancelled: CancellationException) {
        // This is rethrown before the broader catches so that coroutine cancellation is never
        // reported as a failed deletion, while the finally block still clears busy.
        throw cancelled
    } catch (error: ApiRequestException) {
        message.setMessage(UiFeedback.error(error.problem.message))
    } catch (_: Exception) {
        message.setMessage(UiFeedback.warning("Could not confirm deletion. Check your connection and try again."))
    } finally {
        busy.setBusy(false)
    }
}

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
    busy.busy = true
    try {
        api.requestDeletion()
        setPassword(onPasswordValueChange, localPassword, "")
        onSignedOut()
        message.message = UiFeedback.success("Account access is disabled. Your deletion request is with support.")
    } catch (cancelled: CancellationException) {
        // This is rethrown before the broader catches so that coroutine cancellation is never
        // reported as a failed deletion, while the finally block still clears busy.
        throw cancelled
    } catch (error: ApiRequestException) {
        message.message = UiFeedback.error(error.problem.message)
    } catch (_: Exception) {
        message.message = UiFeedback.warning("Could not confirm deletion. Check your connection and try again.")
    } finally {
        busy.busy = false
    }
}

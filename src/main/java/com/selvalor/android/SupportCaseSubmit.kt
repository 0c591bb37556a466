/*
 * Submits a support case for a booking and drives the Compose form state around the call. It sets
 * busy and submitted, then sends the form values together with the current request key. On success
 * it clears the form, issues a new key and reloads the case list. Each failure becomes a feedback
 * message, and cancellation is rethrown.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitSupportCase(
    api: SelvaLorApi,
    booking: String,
    busy: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    kind: MutableState<String>,
    description: MutableState<String>,
    photo: MutableState<String?>,
    key: MutableState<String>,
    message: MutableState<UiFeedback?>,
    photoBytes: MutableState<ByteArray?>,
    cases: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>
) {
    busy.value = true
    submitted.value = true
    try {
        api.createSupportCase(booking, kind.value, description.value, photo.value, key.value)
        message.value = UiFeedback.success("Support case recorded. Admin will review it.")
        description.value = ""
        submitted.value = false
        photo.value = null
        photoBytes.value = null
        // A fresh key makes the next report a new request instead of a repeat of this one.
        key.value = UUID.randomUUID().toString()
        try {
            // The case is already recorded, so a failed reload only softens the success message
            // and leaves the cleared form as it is.
            loadSupportCases(api, cases, cursor)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message.value = UiFeedback.warning("Support case recorded. Pull down to load its status.")
        }
    } catch (error: CancellationException) {
        // Rethrown first, so the general Exception handler below cannot absorb a coroutine
        // cancellation.
        throw error
    } catch (error: ApiRequestException) {
        // Transient server failures keep the same key so a retry is the same request.
        if (error.problem.code !in setOf(
                "server_error",
                "provider_unavailable"
            )
        ) {
            // For any other API error code, the form is released and the key is rotated, so the
            // next attempt counts as a new request.
            submitted.value = false
            key.value = UUID.randomUUID().toString()
        }
        message.value = UiFeedback.error(error.problem.message)
    } catch (error: Exception) {
        // The outcome is unknown here, so submitted and the key stay as they are, and a retry
        // sends the same request.
        message.value =
            UiFeedback.warning("Could not confirm the report. Retry the same request or pull down to update cases.")
    } finally {
        busy.value = false
    }
}

/*
 * Uploads the pending photo as evidence and records its id only once the server reports it ready.
 * The outcome goes to the shared message state, and busy is held for the whole call.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi

internal suspend fun uploadSupportCasePhoto(api: SelvaLorApi, busy: MutableState<Boolean>, photoBytes: MutableState<ByteArray?>, photoMime: MutableState<String?>, photoKey: MutableState<String>, photo: MutableState<String?>, message: MutableState<UiFeedback?>) {
    busy.value = true
    try {
        val evidence = api.uploadEvidence(
            photoBytes.value!!,
            photoMime.value!!,
            photoKey.value
        )
        // Any status other than ready leaves the photo id unchanged.
        if (evidence.getString("status") == "ready") {
            photo.value = evidence.getString("id")
            message.value = UiFeedback.success("Photo uploaded.")
        } else {
            message.value = UiFeedback.warning("Upload is not confirmed. Retry this photo before reporting.")
        }
    } catch (error: ApiRequestException) {
        message.value = UiFeedback.error(error.problem.message)
    } catch (e: Exception) {
        message.value = UiFeedback.warning("Upload is not confirmed. Retry the same photo.")
    } finally {
        busy.value = false
    }
}

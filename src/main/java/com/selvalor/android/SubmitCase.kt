/*
 * Submits a support request for an order so that it can be retried. The key and payload are saved
 * and the form is locked before the request. Both are released only on success, or on a definite
 * rejection while a user is signed in. Success resets the form with a fresh key and reloads the
 * order.
 */
package com.selvalor.android

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicOrder

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun submitCase(
    pendingPreferences: SharedPreferences,
    api: SelvaLorApi,
    current: PublicOrder,
    pendingCase: MutableState<PendingPublicSubmission?>,
    caseKey: MutableState<String>,
    caseKind: MutableState<String>,
    caseDescription: MutableState<String>,
    caseLocked: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    order: MutableState<PublicOrder?>
) {
    // A submission left pending by an earlier attempt takes priority over the form fields, so a
    // retry resends the same key and payload even if the fields were edited.
    val pending = pendingCase.value ?: run {
        val key = caseKey.value
        val payload = JSONObject()
            .put("kind", caseKind.value)
            .put("description", caseDescription.value.trim())
            .toString()
        PendingPublicSubmission(key, payload)
    }
    publicHandoffScreenSavePending(pendingPreferences, api, "case:${current.id}", pending)
    pendingCase.value = pending; caseLocked.value = true
    try {
        api.createPublicCase(current.id, pending)
        publicHandoffScreenClearPending(pendingPreferences, api, "case:${current.id}")
        pendingCase.value = null; caseLocked.value = false
        caseDescription.value = ""; caseKey.value = UUID.randomUUID().toString()
        message.value = UiFeedback.success("Your support request was received.")
        // The case is already stored; a failed refresh only downgrades the message.
        try {
            order.value = api.publicOrder(current.id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (refreshError: Exception) {
            message.value = UiFeedback.warning("Your support request was received. Pull down to see its status.")
        }
    } catch (error: Exception) {
        // Any other failure keeps the pending submission and the lock, so the same request can be
        // resent. The error is rethrown either way.
        if (isPublicHandoffDefiniteRejection(error) && api.currentUserId != null) {
            publicHandoffScreenClearPending(pendingPreferences, api, "case:${current.id}")
            pendingCase.value = null; caseLocked.value = false
        }
        throw error
    }
}

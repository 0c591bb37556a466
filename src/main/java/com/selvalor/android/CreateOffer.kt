/*
 * Creates a priced public offer from the form. Its key and payload are stored under "create" and
 * the form is locked before the request, so a retry resends the same submission. Success clears
 * the draft, issues a new key and opens the created offer in the "mine" section. Only a definite
 * rejection while signed in drops the pending data.
 */
package com.selvalor.android

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicOffer

import java.util.UUID

import org.json.JSONObject

suspend fun createOffer(
    minor: Long?,
    api: SelvaLorApi,
    pendingCreate: MutableState<PendingPublicSubmission?>,
    createKey: MutableState<String>,
    title: MutableState<String>,
    description: MutableState<String>,
    offerLatitude: MutableState<Double?>,
    offerLongitude: MutableState<Double?>,
    pendingPreferences: SharedPreferences,
    createLocked: MutableState<Boolean>,
    price: MutableState<String>,
    section: MutableState<String>,
    offerId: MutableState<String?>,
    offer: MutableState<PublicOffer?>
) {
    // Fields are read only when nothing is pending. A missing location or price throws here
    // through requireNotNull or minor!!, before anything is saved or locked.
    val pending = pendingCreate.value ?: run {
        val key = createKey.value
        val payload = JSONObject()
            .put("title", title.value.trim())
            .put("description", description.value.trim())
            .put("lat", requireNotNull(offerLatitude.value))
            .put("lng", requireNotNull(offerLongitude.value))
            .put("price_minor", minor!!)
            .put("currency", "USD")
            .toString()
        PendingPublicSubmission(key, payload)
    }
    publicHandoffScreenSavePending(pendingPreferences, api, "create", pending)
    pendingCreate.value = pending; createLocked.value = true
    try {
        val created = api.createPublicOffer(pending)
        publicHandoffScreenClearPending(pendingPreferences, api, "create")
        pendingCreate.value = null; createLocked.value = false
        title.value = ""; description.value = ""; price.value = ""
        // A fresh key keeps the next offer from reusing this one's.
        createKey.value = UUID.randomUUID().toString()
        section.value = "mine"; offerId.value = created.id; offer.value = created
    } catch (error: Exception) {
        // Other failures leave the draft pending and locked, so it can be retried with the same
        // key.
        if (isPublicHandoffDefiniteRejection(error) && api.currentUserId != null) {
            publicHandoffScreenClearPending(pendingPreferences, api, "create")
            pendingCreate.value = null
            createLocked.value = false
        }
        throw error
    }
}

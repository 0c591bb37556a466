/*
 * Claims a public offer through the API with a key from publicHandoffScreenKey, deletes this user's stored
 * entry for that offer, then switches the UI state from the offer to the new order's screen.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOrder

suspend fun runClaimPublicOffer(
    api: SelvaLorApi,
    current: PublicOffer,
    context: Context,
    orderState: MutableState<PublicOrder?>,
    offerIdState: MutableState<String?>,
    offerState: MutableState<PublicOffer?>,
    sectionState: MutableState<String>,
    orderIdState: MutableState<String?>
) {
    val key = publicHandoffScreenKey(api, context, "claim", current.id)
    val claimed: PublicOrder = api.claimPublicOffer(current.id, key)
    // Runs only after the claim returns; if it throws, the stored entry and every state value stay
    // unchanged.
    context.getSharedPreferences("selvalor_public_actions", Context.MODE_PRIVATE)
        .edit()
        .remove("${api.currentUserId}:claim:${current.id}")
        .commit()

    orderState.value = claimed
    offerIdState.value = null
    offerState.value = null
    sectionState.value = "orders"
    orderIdState.value = claimed.id
}

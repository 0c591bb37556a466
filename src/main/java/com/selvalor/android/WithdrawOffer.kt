/*
 * Withdraws an offer on the server and shows the returned offer through Compose state.
 */
package com.selvalor.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOffer

suspend fun withdrawOffer(
    api: SelvaLorApi,
    offer: PublicOffer,
    context: Context,
    offerState: MutableState<PublicOffer?>
) {
    // Built from the action and the offer id and sent as the idempotency key; if the withdrawal
    // throws, offerState keeps its old value.
    val key = publicHandoffScreenKey(
        api = api,
        context = context,
        action = "withdraw",
        id = offer.id
    )

    // The server response is now shown as the updated offer.
    offerState.value = api.withdrawPublicOffer(
        id = offer.id,
        key = key
    )
}

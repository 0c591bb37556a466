/*
 * Confirms a public order's handoff and puts the server's returned order into Compose state.
 */
package com.selvalor.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOrder

suspend fun confirmHandoff(
    api: SelvaLorApi,
    orderId: String,
    context: Context,
    orderState: MutableState<PublicOrder?>
) {
    val key = publicHandoffScreenKey(
        api = api,
        context = context,
        action = "handoff",
        id = orderId
    )

    // The key goes with the request as its idempotency key; if this call throws, orderState keeps
    // its old value.
    val order = api.confirmPublicHandoff(
        id = orderId,
        key = key
    )

    // The server response is now shown as the updated public order.
    orderState.value = order
}

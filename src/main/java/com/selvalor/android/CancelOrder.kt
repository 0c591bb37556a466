/*
 * Cancels a public order through the API with a handoff key built from "cancel" and its id, then
 * shows the returned order.
 */
package com.selvalor.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOrder

suspend fun cancelOrder(
    api: SelvaLorApi,
    current: PublicOrder,
    context: Context,
    order: MutableState<PublicOrder?>
) {
    order.value = api.cancelPublicOrder(current.id, publicHandoffScreenKey(api, context, "cancel", current.id))
}

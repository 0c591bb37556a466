/*
 * Fetches one public order by its id and returns the API result unchanged.
 */
package com.selvalor.android

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOrder

suspend fun publicOrderLookup(
    api: SelvaLorApi,
    orderId: String
): PublicOrder {
    return api.publicOrder(orderId)
}

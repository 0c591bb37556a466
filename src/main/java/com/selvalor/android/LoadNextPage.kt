/*
 * Fetches the next page for the current section, merges it by id into that section's list in
 * Compose state, and then stores the new cursor.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOrder

suspend fun loadNextPage(
    api: SelvaLorApi,
    cursor: String,
    latitude: Double?,
    longitude: Double?,
    sectionState: MutableState<String>,
    ordersState: MutableState<List<PublicOrder>>,
    nextCursorState: MutableState<String?>,
    offersState: MutableState<List<PublicOffer>>
) {
    if (sectionState.value == "orders") {
        val next = api.publicOrders(cursor)
        // Throws before any state changes if the server returns the cursor that was just used.
        check(next.nextCursor != cursor) { "Repeated page cursor" }

        // distinctBy keeps the first copy of each id, so [a, b] plus [b, c] gives [a, b, c] with
        // the old b.
        ordersState.value = (ordersState.value + next.items).distinctBy { it.id }

        nextCursorState.value = next.nextCursor
        return
    }

    // Sections other than "mine" need coordinates, and a null one throws from requireNotNull.
    val next = when {
        // Mine uses its own source.
        sectionState.value == "mine" -> api.myPublicOffers(cursor)

        else -> api.publicOffers(
            latitude = requireNotNull(latitude),
            longitude = requireNotNull(longitude),
            cursor = cursor
        )
    }

    check(next.nextCursor != cursor) { "Repeated page cursor" }

    // Loads the next page without duplicating rows already visible.
    offersState.value = (offersState.value + next.items).distinctBy { it.id }

    nextCursorState.value = next.nextCursor
}

/*
 * Forwards every argument by name, unchanged, to refreshBookingsOnPull and adds no logic of its own, so
 * its behaviour and any exceptions come entirely from that function. The named arguments keep the
 * many same-typed state holders from being passed in the wrong order.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi

internal suspend fun refreshBookingsAction(
    api: SelvaLorApi,
    context: Context,
    refreshing: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: MutableIntState,
) {
    refreshBookingsOnPull(
        api = api,
        context = context,
        refreshing = refreshing,
        message = message,
        bookings = bookings,
        loaded = loaded,
        selected = selected,
        refreshRevision = refreshRevision,
    )
}

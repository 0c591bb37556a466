/*
 * Refreshes the bookings screen by passing every state holder, unchanged and in the same order, to
 * `refreshBookingsOnPull`, which updates the refreshing, message, list, loaded, selection and revision
 * state.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi

internal suspend fun refreshBookingsScreen(api: SelvaLorApi, context: Context, refreshing: MutableState<Boolean>, message: MutableState<UiFeedback?>, bookings: MutableState<List<BookingRecord>>, loaded: MutableState<Boolean>, selected: MutableState<BookingRecord?>, refreshRevision: MutableIntState) {
    refreshBookingsOnPull(api, context, refreshing, message, bookings, loaded, selected, refreshRevision)
}

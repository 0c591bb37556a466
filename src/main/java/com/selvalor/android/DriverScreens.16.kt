/*
 * Helpers for the driver screens that launch case and case-history requests on a caller-supplied
 * coroutine scope and write the results into Compose state. The file also holds a row of
 * kind-selection chips and Savers that let nullable quote, booking and spot records survive state
 * saving as strings. The request helpers receive their state holders as parameters and only launch
 * work, so the scope's lifetime bounds each request. Case history is paged per case ID: a first
 * load replaces the stored list, and each later load appends using the cursor saved by the
 * previous page.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalor.android.core.BookingDecoder
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.QuoteDecoder
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.SpotPublic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Loads one page of history for a case and merges it into the per-case maps. A null nextCursor
 * means a fresh first page; any non-null cursor continues from the last stored page.
 */
private fun loadCaseHistory(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    caseID: String?,
    caseHistoryState: SnapshotStateMap<String, List<JSONObject>>,
    caseHistoryNextState: SnapshotStateMap<String, String?>,
    messageState: MutableState<UiFeedback?>,
    nextCursor: String? = null,
) {
    requestCoroutineScope.launch {
        try {
            // A null caseID throws here, inside the try, so it surfaces as the generic error
            // message rather than escaping the coroutine.
            val page = api.caseHistory(caseID!!, nextCursor)
            val data = page.getJSONArray("items")
            // A first load discards the old list, so reopening a case never shows stale entries
            // ahead of the new page.
            val current = if (nextCursor == null) emptyList() else caseHistoryState[caseID].orEmpty()
            val incoming = (0 until data.length()).map { data.getJSONObject(it) }
            // distinctBy keeps the first item for each id, so an overlapping page cannot duplicate
            // entries. For example, stored [a, b] plus incoming [b, c] becomes [a, b, c], with the
            // stored b kept.
            caseHistoryState[caseID] = (current + incoming).distinctBy { it.getString("id") }
            // org.json's optString gives "" for a missing key and the text "null" for a JSON null,
            // so both are filtered out. A stored null cursor then marks the last page.
            val nextID = page.optString("next_cursor").takeIf { it.isNotBlank() && it != "null" }
            caseHistoryNextState[caseID] = nextID
        } catch (e: Exception) {
            // Any failure leaves both maps as they were, so a retry with the same cursor fetches
            // the same page again.
            messageState.value = UiFeedback.error("Could not load case history. Try again.")
        }
    }
}

/**
 * Starts paging from the beginning by leaving the cursor at its null default.
 */
private fun loadFirstCaseHistory(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    caseID: String?,
    caseHistoryState: SnapshotStateMap<String, List<JSONObject>>,
    caseHistoryNextState: SnapshotStateMap<String, String?>,
    messageState: MutableState<UiFeedback?>,
) = loadCaseHistory(requestCoroutineScope, api, caseID, caseHistoryState, caseHistoryNextState, messageState)

/**
 * Continues paging; the cursor is non-null here, which routes loadCaseHistory into append mode.
 */
private fun loadMoreCaseHistory(
    nextCursor: String,
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    caseID: String?,
    caseHistoryState: SnapshotStateMap<String, List<JSONObject>>,
    caseHistoryNextState: SnapshotStateMap<String, String?>,
    messageState: MutableState<UiFeedback?>,
) = loadCaseHistory(
    requestCoroutineScope,
    api,
    caseID,
    caseHistoryState,
    caseHistoryNextState,
    messageState,
    nextCursor,
)

/**
 * Only launches reloadCaseList in the given scope; the list and cursor state are handed through
 * untouched.
 */
private fun reloadCases(
    requestCoroutineScope: CoroutineScope,
    casesNextState: MutableState<String?>,
    api: SelvaLorApi,
    casesState: MutableState<List<JSONObject>>,
    messageState: MutableState<UiFeedback?>,
) {
    requestCoroutineScope.launch {
        reloadCaseList(casesNextState, api, casesState, messageState)
    }
}

/**
 * One chip per case kind, labelled with underscores shown as spaces.
 */
@Composable
private fun FlowRowScope.kindChips(
    kindState: MutableState<String>,
    conflictState: MutableState<Boolean>,
    keyState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Picking a kind also issues a fresh random key, unless a conflict is flagged, in which case
    // the current key is kept. All chips are disabled while busy or in conflict, so the kind
    // cannot change mid-request.
    listOf("no_access", "blocked_spot", "host_cancel", "other").forEach { value ->
        BrandFilterChip(
            selected = kindState.value == value,
            onClick = {
                kindState.value = value
                if (!conflictState.value) keyState.value = UUID.randomUUID().toString()
            },
            label = { Text(value.replace('_', ' ')) },
            enabled = !busyState.value && !conflictState.value,
        )
    }
}

/**
 * Launches uploadCasePhoto in the given scope, passing through the photo bytes, content type, key
 * and resulting photo ID state.
 */
private fun submitPhoto(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    busyState: MutableState<Boolean>,
    photoBytesState: MutableState<ByteArray?>,
    contentTypeState: MutableState<String?>,
    photoKeyState: MutableState<String?>,
    photoIDState: MutableState<Any?>,
    messageState: MutableState<UiFeedback?>,
) {
    requestCoroutineScope.launch {
        uploadCasePhoto(
            api,
            busyState,
            photoBytesState,
            contentTypeState,
            photoKeyState,
            photoIDState,
            messageState,
        )
    }
}

/**
 * Launches submitCaseReport in the given scope with the booking ID and all form, key, photo and
 * case-list state it needs.
 */
private fun submitCase(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    bookingID: String,
    busyState: MutableState<Boolean>,
    conflictState: MutableState<Boolean>,
    kindState: MutableState<String>,
    descriptionState: MutableState<String>,
    photoIDState: MutableState<Any?>,
    keyState: MutableState<String>,
    messageState: MutableState<UiFeedback?>,
    photoBytesState: MutableState<ByteArray?>,
    casesState: MutableState<List<JSONObject>>,
    nextCursorState: MutableState<String?>,
) {
    requestCoroutineScope.launch {
        submitCaseReport(
            api,
            bookingID,
            busyState,
            conflictState,
            kindState,
            descriptionState,
            photoIDState,
            keyState,
            messageState,
            photoBytesState,
            casesState,
            nextCursorState,
        )
    }
}

// An empty string stands for no quote; undecodable input restores to null.
val nullableQuoteRecordSaver: Saver<QuoteRecord?, String> = Saver(
    save = { value ->
        if (value == null) {
            ""
        } else {
            // Fields are written under the same JSON names QuoteDecoder receives on restore. If
            // the decoder throws, runCatching turns the restore into null.
            val json = JSONObject()
                .put("id", value.id)
                .put("spot_id", value.spotId)
                .put("vehicle_id", value.vehicleId)
                .put("period", value.period)
                .put("starts_at", value.startsAt.toString())
                .put("ends_at", value.endsAt.toString())
                .put("time_zone", value.timeZone)
                .put("parking_minor", value.amounts.parkingMinor)
                .put("tax_minor", value.amounts.taxMinor ?: JSONObject.NULL)
                .put("driver_service_fee_minor", 0L)
                .put("total_minor", value.amounts.totalMinor)
                .put("host_commission_minor", value.amounts.hostCommissionMinor)
                .put("host_processing_fee_minor", value.amounts.hostProcessingFeeMinor)
                .put("host_payout_minor", value.amounts.hostPayoutMinor)
                .put("currency", value.amounts.currency)
                .put("booked_hourly_price_minor", value.bookedHourlyPriceMinor)
                .put("overstay_block_minor", value.overstayBlockMinor)
                .put(
                    "overstay_policy",
                    JSONObject()
                        .put("version", value.overstayPolicy.version)
                        .put("grace_minutes", value.overstayPolicy.graceMinutes)
                        .put("block_minutes", value.overstayPolicy.blockMinutes)
                        .put("started_block_charged", value.overstayPolicy.startedBlockCharged)
                        .put("rate_multiplier", JSONObject().put("numerator", 3).put("denominator", 2)),
                )
                .put("cancellation_policy_version", value.cancellationPolicyVersion)
            // Optional fields are written only when set, so an absent value leaves the key out of
            // the JSON rather than storing a null.
            value.expiresAt?.let { json.put("expires_at", it.toString()) }
            value.calendarAccess?.let { json.put("access_schedule", it) }
            value.extensionOf?.let { json.put("extension_of", it) }
            value.billingRate?.let { rate ->
                json.put(
                    "billing_rate",
                    JSONObject()
                        .put("period", rate.period)
                        .put("units", rate.units)
                        .put("unit_price_minor", rate.unitPriceMinor)
                        .put("parking_minor", rate.parkingMinor),
                )
            }
            // The result is never empty for a real quote, so an empty string unambiguously means
            // null on restore.
            json.toString()
        }
    },
    restore = { raw ->
        if (raw.isBlank()) null else runCatching { QuoteDecoder.decode(raw) }.getOrNull()
    },
)

// An empty string stands for no booking; undecodable input restores to null.
val nullableBookingRecordSaver: Saver<BookingRecord?, String> = Saver(
    save = { value ->
        if (value == null) {
            ""
        } else {
            // Serialises the booking under the key names handed to BookingDecoder on restore; a
            // decode failure restores as null.
            val json = JSONObject()
                .put("id", value.id)
                .put("spot_id", value.spotId)
                .put("vehicle_id", value.vehicleId)
                .put("status", value.status)
                .put("starts_at", value.startsAt.toString())
                .put("ends_at", value.endsAt.toString())
                .put("time_zone", value.timeZone)
                .put("total_minor", value.totalMinor)
                .put("currency", value.currency)
                .put("cancellation_policy_version", value.cancellationPolicyVersion)
                .put("period", value.period)
            // Address and private instructions are included when present, and the restore passes
            // true for both extra decoder flags.
            value.exactAddress?.let { json.put("exact_address", it) }
            value.privateInstructions?.let { json.put("private_access_instructions", it) }
            value.checkedInAt?.let { json.put("checked_in_at", it.toString()) }
            value.calendarAccess?.let { json.put("access_schedule", it) }
            value.extensionOf?.let { json.put("extension_of", it) }
            // A real booking always produces a non-empty JSON object, keeping "" reserved for
            // null.
            json.toString()
        }
    },
    restore = { raw ->
        if (raw.isBlank()) null else runCatching { BookingDecoder.decode(raw, true, true) }.getOrNull()
    },
)

/**
 * Uses the same empty-string convention for a missing spot. Any exception from decodeSpotPublic
 * restores as null instead of crashing.
 */
val nullableSpotPublicSaver: Saver<SpotPublic?, String> = Saver(
    save = { value -> value?.let { encodeSpotPublic(it) } ?: "" },
    restore = { raw ->
        if (raw.isBlank()) null else runCatching { decodeSpotPublic(raw) }.getOrNull()
    },
)

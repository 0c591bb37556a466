/*
 * Renders one booking's support panel inside a column: its support cases with their updates and
 * update histories, a report form, and a send or retry button. The caller owns all state as
 * MutableState values and snapshot maps. Clicks pass those same holders to helpers such as
 * refreshCases, loadCaseHistory, uploadSelectedPhoto and submitReport, so the panel recomposes
 * whenever those values change. Histories and their paging cursors are kept per case id. The busy
 * and submitted flags decide which controls are enabled.
 */
package com.selvalor.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

// Content of the booking support panel: the booking's cases with their updates and
// histories, the case paging button, the report kind chips, the description and photo
// controls, and the send button.
@Composable
private fun ColumnScope.supportCaseBody(
    scope: CoroutineScope,
    api: SelvaLorApi,
    cases: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    message: MutableState<UiFeedback?>,
    description: MutableState<String>,
    submitted: MutableState<Boolean>,
    key: MutableState<String>,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    photoBytes: MutableState<ByteArray?>,
    photoMime: MutableState<String?>,
    photoKey: MutableState<String>,
    photo: MutableState<String?>,
    booking: String,
    kind: MutableState<String>,
    histories: SnapshotStateMap<String, List<JSONObject>>,
    historyCursors: SnapshotStateMap<String, String?>,
    busy: MutableState<Boolean>,
) {
    Text("Booking support", style = MaterialTheme.typography.titleMedium)
    // The shared case list may hold cases for other bookings, so only entries whose booking_id
    // equals this booking are drawn.
    cases.value.filter { it.getString("booking_id") == booking }.forEach { case ->
        Text("${case.getString("kind").replace('_', ' ')}: ${case.getString("status")}")
        // optString gives an empty string for a missing key and the text "null" for a JSON null,
        // so both cases show no update line.
        case.optString("customer_update").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it) }
        val id = case.getString("id")
        BrandOutlinedButton(
            onClick = { loadCaseHistory(scope, api, id, histories, historyCursors, message) },
            text = { Text("Load update history") },
        )
        // A case with no loaded history falls back to an empty list. Entries are ordered by plain
        // string comparison of created_at.
        histories[id].orEmpty().sortedBy { it.getString("created_at") }.forEach { item ->
            Text("${item.getString("created_at")} · ${item.getString("status")}: ${item.getString("message")}")
        }
        // The "more" button shows only while this case id maps to a non-null cursor. An absent key
        // and a null value both hide it.
        historyCursors[id]?.let { next ->
            BrandOutlinedButton(
                onClick = {
                    loadMoreHistory(
                        next,
                        scope,
                        api,
                        id,
                        histories,
                        historyCursors,
                        message,
                    )
                },
                text = { Text("Load more update history") },
            )
        }
    }
    // Refreshing needs a non-null cursor, so the button stays disabled until a cursor value has
    // been stored.
    BrandOutlinedButton(
        onClick = { refreshCases(scope, cursor, api, cases, message) },
        text = { Text("Refresh support cases") },
        enabled = cursor.value != null && !busy.value,
    )
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
    ) {
        reportKindChips(kind, submitted, key, busy)
    }
    // Once the report is submitted the field is disabled, which keeps the stored key unchanged for
    // a retry.
    BrandOutlinedTextField(
        value = description.value,
        onValueChange = {
            description.value = takeUtf8Bytes(it, 2_000)
            // Edits before submission get a fresh key.
            if (!submitted.value) key.value = UUID.randomUUID().toString()
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Report details") },
        enabled = !busy.value && !submitted.value,
    )
    BrandOutlinedButton(
        onClick = { picker.launch("image/*") },
        text = { Text("Choose photo") },
        enabled = !busy.value && !submitted.value,
    )
    // This button is enabled only when picked bytes exist and no uploaded photo value is set yet.
    // After the upload fills photo, the button disables.
    BrandButton(
        onClick = { uploadSelectedPhoto(scope, api, busy, photoBytes, photoMime, photoKey, photo, message) },
        text = { Text("Upload selected photo") },
        enabled = !busy.value && !submitted.value && photoBytes.value != null && photo.value == null,
    )
    // Unlike the other controls, this button stays enabled after submission. The length check
    // counts encoded bytes rather than characters, so 700 three-byte characters (2,100 bytes) fail
    // it. For the blocked_spot kind, an uploaded photo is also required.
    BrandButton(
        onClick = {
            submitReport(
                scope,
                api,
                booking,
                busy,
                submitted,
                kind,
                description,
                photo,
                key,
                message,
                photoBytes,
                cases,
                cursor,
            )
        },
        text = { Text(if (submitted.value) "Retry report" else "Send report") },
        enabled = !busy.value &&
            description.value.trim().isNotEmpty() &&
            description.value.toByteArray().size <= 2_000 &&
            (kind.value != "blocked_spot" || photo.value != null),
    )
    // Shows the current feedback set by any of the helpers above.
    FeedbackMessage(message.value)
}

/*
 * Shows the support-case panel for one booking. It keeps the draft form, the picked photo, the
 * status message and the loaded case list in Compose state keyed by the booking, so choosing
 * another booking starts a fresh set. Cases load again when the booking or refreshRevision
 * changes. All of this state goes to supportCaseBody inside a teal "Get help" disclosure.
 */
package com.selvalor.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.selvalor.android.core.SelvaLorApi
import java.util.UUID
import org.json.JSONObject

// Support cases

@Composable
private fun SupportCasePanel(api: SelvaLorApi, booking: String, refreshRevision: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var description by rememberSaveable(booking) { mutableStateOf("") }
    var kind by rememberSaveable(booking) { mutableStateOf("no_access") }
    // Each booking gets one random UUID, and rememberSaveable keeps it through activity
    // recreation.
    var key by rememberSaveable(booking) { mutableStateOf(UUID.randomUUID().toString()) }
    var photo by rememberSaveable(booking) { mutableStateOf<String?>(null) }
    // Plain remember, so the picked bytes are lost on a configuration change while photo,
    // photoMime and photoKey are restored.
    var photoBytes by remember(booking) { mutableStateOf<ByteArray?>(null) }
    var photoMime by rememberSaveable(booking) { mutableStateOf("") }
    var photoKey by rememberSaveable(booking) { mutableStateOf(UUID.randomUUID().toString()) }
    var submitted by rememberSaveable(booking) { mutableStateOf(false) }
    // Not keyed by booking, so switching bookings keeps the current busy flag.
    var busy by remember { mutableStateOf(false) }
    // Saved across configuration changes through the feedback saver.
    var message by rememberSaveable(booking, stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    val histories = remember(booking) { mutableStateMapOf<String, Any>() }
    val historyCursors = remember(booking) { mutableStateMapOf<String, String>() }
    var cases by remember(booking) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cursor by remember(booking) { mutableStateOf<String?>(null) }

    // Runs again whenever the booking or either photo value changes.
    LaunchedEffect(booking, photoBytes, photo) {
        // With no photo attached, an info message is cleared.
        if (photoBytes == null && photo == null && message?.kind == FeedbackKind.Info) {
            message = null
        }
    }
    // Passes getter and setter lambdas so onPicked can read and update this panel's state.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onPicked(scope, busy, context, { photoBytes }, { photoBytes = it }, { photoMime = it }, { photoKey = it }, { photo = it }, { message = it }, uri)
    }
    suspend fun load(nextCursor: String? = null) = loadSupportCases(api, cases, cursor, nextCursor)
    // Raising refreshRevision forces a reload even when the booking stays the same.
    LaunchedEffect(booking, refreshRevision) {
        try {
            load()
        } catch (error: Exception) {
            // Every exception becomes the same generic error message.
            message = UiFeedback.error("Could not load support cases.")
        }
    }

    BrandDisclosure(
        "Get help",
        tone = BrandSectionTone.Teal,
    ) {
        supportCaseBody(
            scope, api, cases, cursor, message, description, submitted,
            key, picker, photoBytes, photoMime, photoKey, photo, booking,
            kind, histories, historyCursors, busy, this,
        )
    }
}

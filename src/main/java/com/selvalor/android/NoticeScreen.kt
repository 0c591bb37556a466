/*
 * Shows the signed-in user's notices and the controls for push notification registration, in a
 * pull-to-refresh list. The notice list, loading flag, error text and loaded flag are screen-local
 * state. A single refresh routine fills them, running once on entry and again on each pull
 * gesture. The registration status comes from the caller and is only shown. The retry button and
 * the permission result hand control back to the caller through retryRegistration. Each notice is
 * tagged Confirmed, Rejected or Pending by matching keywords in its title and message.
 */
package com.selvalor.android

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.OverstayNotification
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.launch

// Overstay notices take the error container colours; other notices the neutral surface variant.
private val OverstayNotification.surface: Color
    @Composable get() = if (kind == "overstay") MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant
private val OverstayNotification.content: Color
    @Composable get() = if (kind == "overstay") MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant
private val OverstayNotification.accent: Color
    @Composable get() = if (kind == "overstay") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary

@Composable
fun NoticeScreen(
    api: SelvaLorApi,
    registrationMessage: String?,
    registrationFailed: Boolean,
    registrationWorking: Boolean,
    retryRegistration: () -> Unit,
    onBack: () -> Unit,
    onReservations: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Saved across configuration changes; null means no permission warning is shown.
    var permissionMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means the user has not toggled the settings section, so its expansion follows
    // registrationFailed.
    var settingsExpandedOverride by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // A granted permission clears the warning and retries registration; a denied one sets the
    // warning instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionMessage = if (it) null else "Push notifications are disabled in your device settings."
        if (it) retryRegistration()
    }
    // Plain remember rather than rememberSaveable, so these reset when the screen leaves
    // composition and the entry refresh fetches again.
    val notices = remember { mutableStateOf(emptyList<OverstayNotification>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loaded = remember { mutableStateOf(false) }

    // loaded is set only after a successful fetch, so the empty state never appears before the
    // first result. An ApiRequestException shows the server's problem message, and any other
    // failure shows a generic text. finally clears loading even on failure.
    suspend fun refresh() {
        loading.value = true
        error.value = null
        try {
            notices.value = api.notifications(); loaded.value = true
        } catch (e: ApiRequestException) {
            error.value = e.problem.message
        } catch (_: Exception) {
            error.value = "Could not load notices. Check your connection and try again."
        } finally {
            loading.value = false
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { refresh() }
    // The loading check skips a pull while a fetch is running, so two refreshes never overlap.
    // remember keeps the same lambda unless scope or api change.
    val onRefresh = remember(scope, api) { { if (!loading.value) scope.launch { refresh() } } }
    BrandPullToRefresh(isRefreshing = loading.value, onRefresh = onRefresh) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(SelvaLorSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)) {
                BrandBackButton(onClick = onBack)
                Text("Notices", style = MaterialTheme.typography.headlineMedium)
                // For example, if registration failed and the user has not toggled, the section
                // opens. If the user then collapses it, the override false keeps it closed while
                // the failure persists.
                val settingsExpanded = settingsExpandedOverride ?: registrationFailed
                BrandDisclosure(
                    title = "Notification settings",
                    tone = BrandSectionTone.Blue,
                    expanded = settingsExpanded,
                    onExpandedChange = { settingsExpandedOverride = it },
                ) {
                    BrandOutlinedButton(
                        onClick = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS) else retryRegistration() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Enable notifications")
                    }
                    permissionMessage?.let { FeedbackMessage(it, FeedbackKind.Warning) }
                    // Only one status line shows: failure first, then the in-progress text, then
                    // any registration message.
                    if (registrationFailed) {
                        FeedbackMessage("Notifications could not be enabled. Your updates are still available here.", FeedbackKind.Warning)
                    } else if (registrationWorking) {
                        Text("Enabling notifications…")
                    } else registrationMessage?.let { Text(it) }
                    if (registrationFailed) {
                        // Disabled while registration is working, so a retry cannot start twice.
                        BrandOutlinedButton(onClick = retryRegistration, modifier = Modifier.fillMaxWidth(), enabled = !registrationWorking) {
                            Text("Retry")
                        }
                    }
                }
                if (loading.value) BrandSkeletonCards()
                error.value?.let { FeedbackMessage(it, FeedbackKind.Error) }
                // All four conditions must hold. A failed or still-running fetch therefore never
                // shows "all caught up".
                if (loaded.value && notices.value.isEmpty() && !loading.value && error.value == null) {
                    BrandEmptyState("You are all caught up.", "View reservations", onReservations, icon = BrandEmptyIcon.BELL)
                }
            }
        }
        // Keying by id keeps each row's remembered signal tied to its notice when the list
        // changes.
        items(notices.value, key = { it.id }) { notice ->
            val signal = remember(notice.title, notice.message) {
                when (
                    "${notice.title} ${notice.message}".lowercase()
                        .let { text ->
                            when {
                                "rejected" in text || "declin" in text -> ReservationSignal.Rejected
                                "confirm" in text -> ReservationSignal.Confirmed
                                else -> ReservationSignal.Pending
                            }
                        }
                ) {
                    // The mapping is one to one, so each reservation signal has exactly one notice
                    // mark.
                    ReservationSignal.Confirmed -> NoticeSignal.Confirmed
                    ReservationSignal.Rejected -> NoticeSignal.Rejected
                    ReservationSignal.Pending -> NoticeSignal.Pending
                }
            }
            Surface(Modifier.fillMaxWidth(), color = notice.surface, contentColor = notice.content, tonalElevation = 0.dp) {
                Column(Modifier.padding(SelvaLorSpacing.stack), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
                    NoticeSignalMark(signal, tint = notice.accent)
                    Text(notice.title, style = MaterialTheme.typography.titleMedium, color = notice.content)
                    Text(notice.message, color = notice.content)
                    // Underscores in the source label become spaces. For example, "overstay_alert"
                    // with an actionable action renders "overstay alert · actionable". A null
                    // source falls back to "notice".
                    if (notice.descriptor != null) Text((notice.descriptor.source?.label?.replace("_", " ") ?: "notice") + if (notice.descriptor.action.isActionable) " · actionable" else " · informational", color = notice.content.copy(alpha = .76f))
                    // The creation time is shown as received, with no formatting.
                    Text(notice.createdAt, color = notice.content.copy(alpha = .76f))
                }
            }
        }
    }
    }
}

/*
 * The app shell that MainActivity shows once onboarding is done. One Page value switches the
 * screen (no NavHost), and a bottom bar of four tabs (Find, Reservations, Host, Account) drawn with
 * ParkingTabIcon jumps to the first page of each tab. It restores a stored session once per view
 * model, signs the UI out when the API reports the session invalid, registers the device for push
 * while signed in, and lays AccountLinkScreen over everything while an emailed account link is
 * waiting.
 */
package com.selvalor.android

import android.content.Context
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Whether the window is wide enough for two panes (BookingsScreen reads isExpanded). */
data class WindowSizeClass(val isExpanded: Boolean)

val LocalWindowSizeClass = staticCompositionLocalOf { WindowSizeClass(isExpanded = false) }

/** The tab of each page, in BrandIcon order: FIND(0), RESERVATIONS(1), HOST(2), ACCOUNT(3). */
private fun tabOf(page: Page): Int = when (page) {
    Page.BOOKINGS, Page.PASS -> 1
    Page.HOST, Page.HOST_ENTRY, Page.HOST_MANAGER, Page.HOST_BOOKINGS -> 2
    Page.ACCOUNT, Page.NOTICES -> 3
    else -> 0
}

private val tabPages = listOf(Page.DISCOVER, Page.BOOKINGS, Page.HOST, Page.ACCOUNT)
private val tabLabels = listOf("Find", "Reservations", "Host", "Account")

/**
 * Drops every signed-in trace from the UI: the view model's session flags, the saved state of the
 * one-time and main screens, and the navigation values that point at a user's data. Both land on
 * the account page: an expired session with a notice, a plain sign-out or deletion with the message
 * the account page wrote (that page's state stays while it is shown).
 */
internal fun clearSignedInSession(
    vm: MainSessionViewModel,
    context: Context,
    publicState: SaveableStateHolder,
    mainState: SaveableStateHolder,
    page: MutableState<Page>,
    oneTimeEntry: MutableState<String>,
    passBookingId: MutableState<String?>,
    publicIntent: MutableState<Boolean>,
    showOneTimeReservations: MutableState<Boolean>,
    accountReturn: MutableState<Page>,
    accountNotice: MutableState<String>,
    oneTimeLocation: MutableState<Location?>,
    oneTimeArea: MutableState<String?>,
    oneTimeCreateEntry: MutableIntState,
    oneTimeMineEntry: MutableIntState,
    expired: Boolean,
) {
    vm.signedIn = false
    vm.emailVerified = false
    vm.pushRegisteredKey = null
    vm.pushFailedKey = null
    vm.draftAccountPassword = ""
    Page.entries.forEach { mainState.removeState(it.name) }
    publicState.removeState(PUBLIC_STATE_KEY)
    oneTimeEntry.value = "browse"
    passBookingId.value = null
    publicIntent.value = false
    showOneTimeReservations.value = false
    accountReturn.value = Page.DISCOVER
    oneTimeLocation.value = null
    oneTimeArea.value = null
    oneTimeCreateEntry.intValue = 0
    oneTimeMineEntry.intValue = 0
    accountNotice.value = if (expired) "Your session ended. Sign in again to continue." else ""
    page.value = Page.ACCOUNT
}

private const val PUBLIC_STATE_KEY = "public"

@Composable
fun SelvaLorApp(vm: MainSessionViewModel) {
    val context = LocalContext.current
    val publicState = rememberSaveableStateHolder()
    val mainState = rememberSaveableStateHolder()
    val page = rememberSaveable { mutableStateOf(Page.DISCOVER) }
    val oneTimeEntry = rememberSaveable { mutableStateOf("browse") }
    val passBookingId = rememberSaveable { mutableStateOf<String?>(null) }
    val publicIntent = rememberSaveable { mutableStateOf(false) }
    val showOneTimeReservations = rememberSaveable { mutableStateOf(false) }
    val accountReturn = rememberSaveable { mutableStateOf(Page.DISCOVER) }
    val accountNotice = rememberSaveable { mutableStateOf("") }
    val oneTimeLocation = rememberSaveable { mutableStateOf<Location?>(null) }
    val oneTimeArea = rememberSaveable { mutableStateOf<String?>(null) }
    val oneTimeCreateEntry = rememberSaveable { mutableIntStateOf(0) }
    val oneTimeMineEntry = rememberSaveable { mutableIntStateOf(0) }
    val message = rememberSaveable(stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    // The Find tab's search, shared by its pages and the booking page.
    val search = rememberParkingSearch(vm, page, message, oneTimeEntry, oneTimeLocation, oneTimeArea)
    // The address the host entry step hands on to the host manager.
    val hostAddress = rememberSaveable(stateSaver = nullableAddressSelectionSaver) { mutableStateOf<AddressSelection?>(null) }

    // Restores a stored session once per view model, so recreation does not ask the server again.
    LaunchedEffect(Unit) {
        if (!vm.sessionRestoreAttempted) {
            vm.sessionRestoreAttempted = true
            restoreSavedSession(
                vm.secure, vm.api, vm, context, publicState, mainState, page, oneTimeEntry,
                passBookingId, publicIntent, showOneTimeReservations, accountReturn, accountNotice,
                oneTimeLocation, oneTimeArea, oneTimeCreateEntry, oneTimeMineEntry, message,
            )
        }
    }
    // Each rejected session signs the UI out once.
    LaunchedEffect(vm.sessionInvalidationCount) {
        if (vm.consumeSessionInvalidation()) {
            clearSignedInSession(
                vm, context, publicState, mainState, page, oneTimeEntry, passBookingId,
                publicIntent, showOneTimeReservations, accountReturn, accountNotice,
                oneTimeLocation, oneTimeArea, oneTimeCreateEntry, oneTimeMineEntry, true,
            )
        }
    }
    // Registers this device for push once a user is signed in and a token is known, trying again
    // after each of PushRegistration.retryDelaysMillis. A registered installation and token pair is
    // not sent again; a pair that failed waits for the notices page's Retry (a new revision).
    val pushToken by PushRegistration.token.collectAsState()
    LaunchedEffect(vm.signedIn, pushToken, vm.registrationRevision) {
        val token = pushToken
        vm.registrationWorking = false
        if (!vm.signedIn || token == null) {
            vm.registrationFailed = false
            vm.registrationMessage = null
            return@LaunchedEffect
        }
        val installation = PushRegistration.installation(context)
        val key = "$installation:$token"
        val attemptKey = "$key#${vm.registrationRevision}"
        if (key == vm.pushRegisteredKey || attemptKey == vm.pushFailedKey) return@LaunchedEffect
        vm.registrationWorking = true
        vm.registrationFailed = false
        vm.registrationMessage = null
        for (attempt in 0..PushRegistration.retryDelaysMillis.size) {
            if (attempt > 0) delay(PushRegistration.retryDelaysMillis[attempt - 1])
            try {
                vm.api.registerPush(installation, token)
                vm.pushRegisteredKey = key
                vm.pushFailedKey = null
                vm.registrationMessage = "Notifications are on for this device."
                break
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (attempt == PushRegistration.retryDelaysMillis.size) {
                    vm.pushFailedKey = attemptKey
                    vm.registrationFailed = true
                }
            }
        }
        vm.registrationWorking = false
    }
    val signOut = {
        clearSignedInSession(
            vm, context, publicState, mainState, page, oneTimeEntry, passBookingId,
            publicIntent, showOneTimeReservations, accountReturn, accountNotice,
            oneTimeLocation, oneTimeArea, oneTimeCreateEntry, oneTimeMineEntry, false,
        )
    }
    val current = page.value
    // Inner pages step back to the first page of their tab; the first pages leave the app.
    BackHandler(enabled = current !in tabPages) { page.value = tabPages[tabOf(current)] }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalWindowSizeClass provides WindowSizeClass(maxWidth >= SelvaLorTabletBreakpoint)) {
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        tabPages.forEachIndexed { index, first ->
                            val selected = tabOf(current) == index
                            NavigationBarItem(
                                selected = selected,
                                onClick = { page.value = first },
                                icon = { ParkingTabIcon(index, selected) },
                                // One line at phone widths: "Reservations" wraps in labelMedium at 411 dp.
                                label = { Text(tabLabels[index], style = MaterialTheme.typography.labelSmall, softWrap = false) },
                            )
                        }
                    }
                },
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    mainState.SaveableStateProvider(current.name) {
                        when (current) {
                            Page.DISCOVER, Page.WHEN, Page.RESULTS -> ParkingSearchPage(search, current)
                            Page.DETAIL -> SpotDetailPage(search)
                            Page.BOOK -> {
                                val spot = vm.selectedSpot
                                val length = search.state.duration.value ?: 0
                                BackHandler { page.value = Page.DETAIL }
                                // A spot dropped by a sign-out or a new process leaves nothing to book.
                                if (spot == null) {
                                    LaunchedEffect(Unit) { page.value = Page.RESULTS }
                                } else {
                                    BookingScreen(
                                        api = vm.api,
                                        spot = spot,
                                        period = search.state.period,
                                        startsAt = search.state.startsAt,
                                        durationMinutes = length,
                                        emailVerified = vm.emailVerified,
                                        onBack = { page.value = Page.DETAIL },
                                        onBookings = { page.value = Page.BOOKINGS },
                                        initialCalendarUnits = if (search.state.period == "hour") length / 60 else length,
                                        onUpdateStartsAt = { search.state.startsAt = it },
                                        onParkingPass = { id -> openParkingPass(passBookingId, page, id) },
                                    )
                                }
                            }
                            Page.PASS -> {
                                val id = passBookingId.value
                                if (id == null) {
                                    LaunchedEffect(Unit) { page.value = Page.BOOKINGS }
                                } else {
                                    ParkingPassScreen(vm.api, id, onBack = { page.value = Page.BOOKINGS })
                                }
                            }
                            Page.ACCOUNT -> AccountScreen(
                                vm.api, vm.secure, vm.signedIn,
                                onSignedIn = { vm.signedIn = true; vm.emailVerified = it; page.value = accountReturn.value },
                                onVerificationUpdated = { vm.emailVerified = it },
                                onSignedOut = signOut,
                                onBack = { page.value = accountReturn.value },
                                onNotices = { page.value = Page.NOTICES },
                                externalNotice = accountNotice.value,
                                onConsumeExternalNotice = { accountNotice.value = "" },
                                passwordValue = vm.draftAccountPassword,
                                onPasswordValueChange = { vm.draftAccountPassword = it },
                            )
                            Page.BOOKINGS -> BookingsScreen(
                                api = vm.api,
                                onBack = { page.value = Page.DISCOVER },
                                onParkingPass = { id -> openParkingPass(passBookingId, page, id) },
                                onOneTimeReservations = {
                                    oneTimeEntry.value = "orders"
                                    showOneTimeReservations.value = true
                                    page.value = Page.PUBLIC
                                },
                            )
                            Page.HOST -> HostHomeScreen(
                                vm.api,
                                vm.signedIn,
                                onSignIn = {
                                    accountReturn.value = Page.HOST
                                    page.value = Page.ACCOUNT
                                },
                                onListParking = {
                                    publicIntent.value = false
                                    page.value = Page.HOST_ENTRY
                                },
                                onListOneTime = {
                                    oneTimeEntry.value = "create"
                                    oneTimeCreateEntry.intValue += 1
                                    page.value = Page.PUBLIC
                                },
                                onManageParking = { page.value = Page.HOST_MANAGER },
                                onManageOneTime = {
                                    oneTimeEntry.value = "mine"
                                    oneTimeMineEntry.intValue += 1
                                    page.value = Page.PUBLIC
                                },
                                onReservations = { page.value = Page.HOST_BOOKINGS },
                            )
                            Page.HOST_ENTRY -> HostEntryScreen(
                                vm.api,
                                // A seller's one-time spot (publicIntent) is listed with one-time pricing.
                                if (publicIntent.value) "one_time" else "",
                                onBack = { page.value = Page.HOST },
                                onContinue = { selection ->
                                    if (publicIntent.value) {
                                        oneTimeLocation.value = selection.location()
                                        oneTimeArea.value = selection.label
                                        oneTimeEntry.value = "create"
                                        oneTimeCreateEntry.intValue += 1
                                        page.value = Page.PUBLIC
                                    } else {
                                        hostAddress.value = selection
                                        page.value = Page.HOST_MANAGER
                                    }
                                },
                            )
                            Page.HOST_MANAGER -> HostManagerScreen(
                                vm.api,
                                hostAddress.value,
                                onAddressUsed = { hostAddress.value = null },
                                onBack = { page.value = Page.HOST },
                            )
                            Page.HOST_BOOKINGS -> HostBookingsScreen(vm.api, onBack = { page.value = Page.HOST })
                            // The one-time market keeps its own saved state, which signing out
                            // removes; a new "list" or "manage" entry from Host starts it afresh.
                            Page.PUBLIC -> publicState.SaveableStateProvider(PUBLIC_STATE_KEY) {
                                key(oneTimeCreateEntry.intValue, oneTimeMineEntry.intValue) {
                                    val seller = oneTimeEntry.value == "create" || oneTimeEntry.value == "mine"
                                    PublicHandoffScreen(
                                        api = vm.api,
                                        // A location chosen for the one-time flow, else the Find search's.
                                        latitude = oneTimeLocation.value?.latitude ?: search.state.latitude,
                                        longitude = oneTimeLocation.value?.longitude ?: search.state.longitude,
                                        area = oneTimeArea.value.orEmpty(),
                                        signedIn = vm.signedIn,
                                        emailVerified = vm.emailVerified,
                                        onSignIn = {
                                            accountReturn.value = Page.PUBLIC
                                            page.value = Page.ACCOUNT
                                        },
                                        onBack = {
                                            page.value = when {
                                                showOneTimeReservations.value -> Page.BOOKINGS
                                                seller -> Page.HOST
                                                else -> Page.DISCOVER
                                            }
                                            showOneTimeReservations.value = false
                                        },
                                        initialSection = oneTimeEntry.value,
                                        // Sellers pick the spot's address on the host entry page with one-time pricing
                                        // (publicIntent); buyers search on Find.
                                        onChooseLocation = {
                                            publicIntent.value = seller
                                            page.value = if (seller) Page.HOST_ENTRY else Page.DISCOVER
                                        },
                                    )
                                }
                            }
                            Page.NOTICES -> NoticeScreen(
                                api = vm.api,
                                registrationMessage = vm.registrationMessage,
                                registrationFailed = vm.registrationFailed,
                                registrationWorking = vm.registrationWorking,
                                retryRegistration = { vm.registrationRevision += 1; PushRegistration.refresh() },
                                onBack = { page.value = Page.ACCOUNT },
                                onReservations = { page.value = Page.BOOKINGS },
                            )
                            else -> {}
                        }
                    }
                }
            }
        }
        vm.incomingAccountLink?.let { link ->
            AccountLinkScreen(
                vm.api,
                link,
                onComplete = { isReset ->
                    // A verified address updates the signed-in state; a new password signs the UI
                    // out and asks for a fresh sign-in on the account page.
                    if (isReset) {
                        signOut()
                        accountNotice.value = "Password changed. Sign in with your new password."
                    } else {
                        vm.emailVerified = true
                    }
                },
                onClose = { vm.incomingAccountLink = null },
            )
        }
    }
}

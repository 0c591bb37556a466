/*
 * Builds the account screen. When signed out it shows a sign-in or registration form. When signed
 * in it shows a paged account area with profile loading, account deletion confirmation and
 * pull-to-refresh. AccountScreen creates the remembered state holders and passes them to helpers
 * such as loadProfile, the refresh handler, the delete-dialog pieces and the content column, which
 * read and write them directly. Holders keyed on the current user id start fresh when that id
 * changes, and signing out clears profile data and returns to the home page.
 */
package com.selvalor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SessionStore
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState

/**
 * Saves the mode by its enum name so it survives saved-state restoration; a name that no longer
 * matches an entry restores as LOGIN instead of throwing.
 */
private val accountModeSaver: Saver<AccountMode, String> = Saver(
    save = { it.name },
    restore = { savedName ->
        runCatching { AccountMode.valueOf(savedName) }.getOrDefault(AccountMode.LOGIN)
    },
)

/** The signed-out form: sign in, create an account, or ask for a password reset link. */
internal enum class AccountMode { LOGIN, REGISTER, RECOVER }

/** The signed-in account pages; title heads the account section while the page is shown. */
internal enum class AccountPage(val title: String) {
    HOME("Account"), PROFILE("Profile"), VEHICLES("Vehicles"), PAYMENTS("Payment methods"), HELP("Help & FAQ"),
}

/** The glyph AccountRowIcon draws beside an account row. */
internal enum class AccountIcon { PROFILE, VEHICLE, PAYMENT, BELL, HELP, SIGN_OUT }

@Composable
private fun deleteDialogTitle() {
    Text("Delete account?")
}

@Composable
private fun deleteDialogText() {
    Text("Your account access ends and your deletion request goes to support. This can't be undone.")
}

fun accountResendVerificationErrorFeedback(
    error: Exception,
    onUnauthorized: () -> Unit,
): UiFeedback =
    when (error) {
        is ApiRequestException -> {
            // Only the "unauthorized" problem code calls onUnauthorized and returns an info
            // message; any other API problem shows its own message as an error, and any non-API
            // exception gets a generic retry message.
            if (error.problem.code == "unauthorized") {
                onUnauthorized()
                UiFeedback.info("Your session expired. Sign in to continue.")
            } else {
                UiFeedback.error(error.problem.message)
            }
        }
        else -> UiFeedback.error("Could not request a verification email. Try again.")
    }

@Composable
fun AccountScreen(
    api: SelvaLorApi,
    secure: SessionStore,
    signedIn: Boolean,
    onSignedIn: (Boolean) -> Unit,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    onBack: () -> Unit,
    onNotices: () -> Unit,
    showBack: Boolean = false,
    initialMode: String? = null,
    externalNotice: String? = null,
    onConsumeExternalNotice: () -> Unit = {},
    passwordValue: String? = null,
    onPasswordValueChange: ((String) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on initialMode, so a new value creates a new mode holder; "signup" and "register"
    // start in REGISTER, and anything else, null included, starts in LOGIN.
    val mode = rememberSaveable(initialMode, stateSaver = accountModeSaver) {
        mutableStateOf(
            if (initialMode == "signup" || initialMode == "register")
                AccountMode.REGISTER
            else
                AccountMode.LOGIN,
        )
    }
    val email = rememberSaveable { mutableStateOf("") }
    // Uses plain remember, not rememberSaveable, so the typed password is never written to saved
    // state and is lost when the activity is recreated.
    val localPassword = remember { mutableStateOf("") }
    // A caller-supplied passwordValue takes precedence over the local field; in that case the
    // caller holds the value and receives edits through onPasswordValueChange.
    val password = passwordValue ?: localPassword.value
    val message = rememberSaveable(stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    val busy = remember { mutableStateOf(false) }
    val confirmingDeletion = rememberSaveable { mutableStateOf(false) }
    // Keying on the current user id discards the cached profile whenever a different user becomes
    // current.
    val profileEmail = rememberSaveable(api.currentUserId) { mutableStateOf<String?>(null) }
    val profileEmailVerified = rememberSaveable(api.currentUserId) { mutableStateOf<Boolean?>(null) }
    val profileLoading = remember { mutableStateOf(false) }
    val profileMembership = remember(api.currentUserId) { mutableStateOf<SelvaLorPlusMembership?>(null) }
    val vehicleRefresh = remember { mutableIntStateOf(0) }
    val accountPage = rememberSaveable(api.currentUserId) { mutableStateOf(AccountPage.HOME) }

    // While signed in on a sub-page, back returns to the account home page instead of leaving the
    // screen; it does nothing while busy, so a running request's page is not left midway.
    BackHandler(enabled = signedIn && accountPage.value != AccountPage.HOME) {
        if (!busy.value) accountPage.value = AccountPage.HOME
    }

    // The notice is shown once and then reported as consumed, so the caller can clear it and it is
    // not repeated on later recomposition.
    LaunchedEffect(externalNotice) {
        if (!externalNotice.isNullOrBlank()) {
            message.value = UiFeedback.info(externalNotice)
            onConsumeExternalNotice()
        }
    }

    // Reruns whenever sign-in state or the current user id changes; signing out clears profile
    // data, the page and any pending deletion so a later sign-in starts clean.
    LaunchedEffect(signedIn, api.currentUserId) {
        if (signedIn) {
            loadProfile(
                api = api,
                onVerificationUpdated = onVerificationUpdated,
                onSignedOut = onSignedOut,
                profileLoading = profileLoading,
                message = message,
                profileEmail = profileEmail,
                profileVerified = profileEmailVerified,
                profileMembership = profileMembership,
            )
        } else {
            profileEmail.value = null
            profileEmailVerified.value = null
            profileMembership.value = null
            accountPage.value = AccountPage.HOME
            confirmingDeletion.value = false
        }
    }

    // The dialog is shown only while signed in, so signing out hides it even if confirmingDeletion
    // is still true; its dismiss handler does nothing while busy, so a deletion in progress cannot
    // be dismissed.
    if (signedIn && confirmingDeletion.value) {
        BrandAlertDialog(
            { if (!busy.value) confirmingDeletion.value = false },
            {
                AccountDeletionCancelButton(confirmingDeletion = confirmingDeletion, busy = busy)
            },
            { deleteDialogTitle() },
            { deleteDialogText() },
            {
                AccountDeletionConfirmButton(
                    confirmingDeletion = confirmingDeletion,
                    scope = scope,
                    api = api,
                    onPasswordValueChange = onPasswordValueChange ?: {},
                    onSignedOut = onSignedOut,
                    message = message,
                    busy = busy,
                    localPassword = localPassword,
                )
            },
        )
    }

    // A fresh scroll position for each page and mode.
    val scroll = key(accountPage.value, mode.value) {
        rememberScrollState()
    }

    // The refresh indicator follows profileLoading, so it also spins during the profile load
    // started by the sign-in effect.
    BrandPullToRefresh(
        isRefreshing = profileLoading.value,
        onRefresh = {
            refreshAccountScreen(
                signedIn = signedIn,
                scope = scope,
                profileLoading = profileLoading,
                busy = busy,
                accountPage = accountPage,
                vehicleRefresh = vehicleRefresh,
                api = api,
                onVerificationUpdated = onVerificationUpdated,
                onSignedOut = onSignedOut,
                message = message,
                profileEmail = profileEmail,
                profileVerified = profileEmailVerified,
                profileMembership = profileMembership,
            )
        },
    ) {
        // Arguments are passed by position and must stay in the order of AccountScreenContent's
        // parameters; the pull-to-refresh content scope is its receiver.
        AccountScreenContent(
            scroll,
            signedIn,
            accountPage,
            showBack,
            onBack,
            busy,
            mode,
            onNotices,
            scope,
            secure,
            message,
            api,
            onPasswordValueChange ?: {},
            onSignedOut,
            confirmingDeletion,
            profileEmail,
            profileEmailVerified,
            profileMembership,
            onVerificationUpdated,
            email,
            keyboard,
            password,
            onSignedIn,
            context,
            localPassword,
            profileLoading,
            vehicleRefresh,
        )
    }
}

/*
 * Draws the icon shown beside each account row on a 24-dp canvas, coloured by whether the row is
 * enabled. PROFILE is handed to ParkingTabIcon(3, enabled). Every other icon is traced from small
 * local helpers that turn whole grid units into pixels, so each shape is listed as grid
 * coordinates.
 */
@Composable
internal fun AccountRowIcon(icon: AccountIcon, enabled: Boolean) {
    // Because PROFILE returns here, the PROFILE branch below never runs; it only keeps the when
    // covering every value.
    if (icon == AccountIcon.PROFILE) {
        ParkingTabIcon(3, enabled)
        return
    }
    val colors = MaterialTheme.colorScheme
    // Disabled rows fall back to onSurfaceVariant, so one value tints every stroke and dot.
    val ink = if (enabled) colors.primary else colors.onSurfaceVariant
    Canvas(Modifier.size(24.dp)) {
        // Icons are laid out on a 24x24 grid scaled to the canvas width.
        val s = size.width / 24f
        // The stroke scales with the grid: a 48-px-wide canvas gives s = 2 and a 3.4-px line.
        val stroke = Stroke(width = 1.7f * s, cap = StrokeCap.Round)
        fun pt(x: Int, y: Int) = Offset(x * s, y * s)
        fun seg(x1: Int, y1: Int, x2: Int, y2: Int) {
            drawLine(ink, pt(x1, y1), pt(x2, y2), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        fun box(x: Int, y: Int, w: Int, h: Int, r: Int = 2) {
            drawRoundRect(
                ink,
                topLeft = pt(x, y),
                size = Size(w * s, h * s),
                cornerRadius = CornerRadius(r * s),
                style = stroke,
            )
        }
        // Dots are filled, not stroked, with a radius of one grid unit.
        fun dot(x: Int, y: Int) = drawCircle(ink, 1f * s, pt(x, y))
        when (icon) {
            AccountIcon.PROFILE -> Unit
            AccountIcon.VEHICLE -> {
                box(3, 10, 18, 8)
                seg(5, 10, 8, 5); seg(8, 5, 16, 5); seg(16, 5, 19, 10) // cabin
                seg(5, 18, 5, 20); seg(19, 18, 19, 20)
                dot(7, 14); dot(17, 14)
            }
            AccountIcon.PAYMENT -> {
                box(2, 5, 20, 14)
                seg(2, 10, 22, 10)
                seg(6, 15, 11, 15)
            }
            AccountIcon.BELL -> {
                // Start 180° and sweep 180° draw the top half of a 12x12 circle spanning x 6–18
                // and y 4–16. The dome therefore ends at y = 10, where the side lines begin.
                drawArc(ink, 180f, 180f, false, pt(6, 4), Size(12f * s, 12f * s), style = stroke)
                seg(6, 10, 6, 15); seg(18, 10, 18, 15); seg(6, 15, 4, 18); seg(18, 15, 20, 18); seg(4, 18, 20, 18)
                dot(12, 21)
            }
            AccountIcon.HELP -> {
                drawCircle(ink, 9f * s, pt(12, 12), style = stroke)
                // Sweeping 265° from the left side curls over the top and ends near (12, 12),
                // where the short stem joins it.
                drawArc(ink, 180f, 265f, false, pt(9, 7), Size(6f * s, 5f * s), style = stroke)
                seg(12, 12, 12, 13)
                dot(12, 16)
            }
            AccountIcon.SIGN_OUT -> {
                seg(10, 4, 4, 4); seg(4, 4, 4, 20); seg(4, 20, 10, 20)
                seg(9, 12, 21, 12); seg(17, 8, 21, 12); seg(21, 12, 17, 16)
            }
        }
    }
}

/*
 * Renders the opening step of listing a parking space: a scrollable column with a back button and
 * a titled section. The typed address, the chosen address selection and two camera revision
 * counters sit in saveable state, so they survive configuration changes and process recreation.
 */
@Composable
fun HostEntryScreen(api: SelvaLorApi, pricing: String, onBack: () -> Unit, onContinue: (AddressSelection) -> Unit) {
    val address = rememberSaveable { mutableStateOf("") }
    // Saved through nullableAddressSelectionSaver so the nullable selection, which stays null
    // until one is picked, is restored after recreation.
    val selected = rememberSaveable(stateSaver = nullableAddressSelectionSaver) { mutableStateOf<AddressSelection?>(null) }
    val cameraRevision = rememberSaveable { mutableIntStateOf(0) }
    val appliedCameraRevision = rememberSaveable { mutableIntStateOf(0) }
    // Applying imePadding inside the scrolling column keeps the content scrollable above the
    // on-screen keyboard.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(SelvaLorSpacing.screen), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)) {
        BrandBackButton(onBack)
        // Only the exact value "one_time" selects the one-time title; any other pricing string,
        // including an empty one, shows the general title.
        BrandSection(if (pricing == "one_time") "List a one-time spot" else "List a parking space") {
            HostEntryContent(api, address, selected, cameraRevision, pricing, onContinue, appliedCameraRevision)
        }
    }
}

/*
 * Renders the host address step of the listing form. Typing in the address field clears any chosen
 * selection. Picking a suggestion stores it and increments a camera revision counter. The map
 * preview appears only while a selection exists. With a non-blank Maps key, an interactive map
 * moves its camera whenever the revision differs from the caller-owned applied revision; otherwise
 * a static map is shown. Map taps replace only the selection's coordinates. Continue hands the
 * current selection to the caller.
 */
// Content of the host entry form: the address field, the map preview and the continue button.
// The form state is owned by the host entry screen and passed in.
@Composable
private fun ColumnScope.HostEntryContent(
    api: SelvaLorApi,
    addressState: MutableState<String>,
    selectedAddressState: MutableState<AddressSelection?>,
    cameraRevisionState: MutableIntState,
    pricing: String,
    onContinue: (AddressSelection) -> Unit,
    appliedCameraRevisionState: MutableIntState,
) {
    BrandReadingPanel {
        Text(
            text = if (pricing == "one_time") {
                "Choose the spot location. SelvaLor reviews your listing before publication."
            } else {
                "Choose the address of the parking space you have permission to rent."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Typing sets the selection to null, so Continue can't submit coordinates that no longer match
    // the text. Choosing a suggestion overwrites the text with its label and bumps the revision so
    // the camera follows. Every pricing other than "one_time" requires a premise address.
    HostAddressField(
        api = api,
        value = addressState.value,
        onValueChange = {
            addressState.value = it
            selectedAddressState.value = null
        },
        selected = selectedAddressState.value,
        onSelected = {
            selectedAddressState.value = it
            addressState.value = it.label
            cameraRevisionState.intValue += 1
        },
        label = if (pricing == "one_time") "Spot location or ZIP code" else "Property address",
        requireStreetAddress = pricing != "one_time",
    )
    // The preview, including its remembered camera and marker states, is composed only while a
    // selection is non-null, so typing drops those states until a new suggestion is picked.
    selectedAddressState.value?.let { selection ->
        if (BuildConfig.MAPS_API_KEY.isNotBlank()) {
            val markerIcon = rememberSelvaLorMapPin()
            val selectedLocation = LatLng(selection.latitude, selection.longitude)
            // The initial position is used only when this state is first created; later selections
            // reach the camera through the revision effect below.
            val cameraPositionState = rememberCameraPositionState {
                position = CameraPosition.fromLatLngZoom(selectedLocation, 17f)
            }
            // remember keeps the first MarkerState, so the effect below pushes each new
            // selectedLocation into it, such as after a map tap.
            val markerState = remember { MarkerState(selectedLocation) }
            LaunchedEffect(selectedLocation) {
                markerState.position = selectedLocation
            }
            // Example: with revision 2 already applied, picking another address makes it 3, so the
            // camera animates for 650 ms and applied becomes 3. If the effect is cancelled
            // mid-animation, applied stays 2 and the next run animates again. Map taps leave the
            // revision unchanged, so the marker moves but the camera does not.
            LaunchedEffect(cameraRevisionState.intValue) {
                if (cameraRevisionState.intValue != appliedCameraRevisionState.intValue) {
                    cameraPositionState.animate(
                        CameraUpdateFactory.newLatLngZoom(
                            selectedLocation,
                            17f,
                        ),
                        durationMs = 650,
                    )
                    appliedCameraRevisionState.intValue = cameraRevisionState.intValue
                }
            }
            GoogleMap(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                cameraPositionState = cameraPositionState,
                uiSettings = MapUiSettings(
                    zoomControlsEnabled = false,
                    mapToolbarEnabled = false,
                ),
                onMapClick = { point ->
                    selectedAddressState.value = selection.copy(
                        latitude = point.latitude,
                        longitude = point.longitude,
                    )
                },
            ) {
                Marker(
                    state = markerState,
                    title = "Property position",
                    icon = markerIcon,
                )
            }
        } else {
            // Without a Maps key, this map reports taps the same way but has no camera revision
            // handling.
            StaticParkingMap(
                latitude = selection.latitude,
                longitude = selection.longitude,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                zoom = 17,
                onPositionSelected = { latitude, longitude ->
                    selectedAddressState.value = selection.copy(
                        latitude = latitude,
                        longitude = longitude,
                    )
                },
            )
        }
        Text(
            text = "Tap the map to adjust the spot location.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The null check in onClick repeats the enabled condition, so onContinue only ever receives a
    // non-null selection.
    BrandButton(
        onClick = {
            selectedAddressState.value?.let(onContinue)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = selectedAddressState.value != null,
    ) { Text("Continue") }
}

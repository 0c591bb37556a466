/*
 * Builds the account screen. When signed out it shows a sign-in or registration form. When signed
 * in it shows a paged account area with profile loading, account deletion confirmation and
 * pull-to-refresh. AccountScreen creates the remembered state holders and passes them to helpers
 * such as loadProfile, accountRefresh, the delete-dialog pieces and accountScreenContent, which
 * read and write them directly. Holders keyed on the current user id start fresh when that id
 * changes, and signing out clears profile data and returns to the home page.
 */
package com.selvalor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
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
    val profileEmail = rememberSaveable(api.getCurrentUserId()) { mutableStateOf<String?>(null) }
    val profileEmailVerified = rememberSaveable(api.getCurrentUserId()) { mutableStateOf<Boolean?>(null) }
    val profileLoading = remember { mutableStateOf(false) }
    val profileMembership = remember(api.getCurrentUserId()) { mutableStateOf<SelvaLorPlusMembership?>(null) }
    val vehicleRefresh = remember { mutableIntStateOf(0) }
    val accountPage = rememberSaveable(api.getCurrentUserId()) { mutableStateOf(AccountPage.HOME) }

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
    LaunchedEffect(signedIn, api.getCurrentUserId()) {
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
                deleteDialogBody(confirmingDeletion = confirmingDeletion, busy = busy)
            },
            { deleteDialogTitle() },
            { deleteDialogText() },
            {
                deleteDialogActions(
                    confirmingDeletion = confirmingDeletion,
                    scope = scope,
                    api = api,
                    onPasswordValueChange = onPasswordValueChange,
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
        refreshing = profileLoading.value,
        onRefresh = {
            accountRefresh(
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
        // Arguments are passed by position and must stay in the order of accountScreenContent's
        // parameters; the final this is the pull-to-refresh content scope.
        accountScreenContent(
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
            onPasswordValueChange,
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
            this,
        )
    }
}

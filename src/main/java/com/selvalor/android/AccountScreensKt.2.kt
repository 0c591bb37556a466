/*
 * Builds pieces of the account screen: the cancel and confirm buttons of the account deletion
 * prompt, a pull-to-refresh handler, and the scrolling column that holds the page content. They
 * share state through MutableState holders passed in by the caller. busy disables controls while
 * work runs, confirmingDeletion controls the prompt, accountPage picks the signed-in subpage and
 * mode picks the signed-out form. Background work is launched on the caller's CoroutineScope
 * through deleteAccount and refreshProfile, which get the same holders so they can update message,
 * loading and profile values.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dismisses the account deletion confirmation without deleting anything.
@Composable
internal fun AccountScreen_lambda_41(
    confirmingDeletion: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Enabled only while busy is false, so the prompt cannot be dismissed while account work is
    // marked in progress.
    BrandButton(
        onClick = { confirmingDeletion.value = false },
        enabled = !busy.value,
    ) { Text("Cancel") }
}

// Confirms the account deletion and runs it in the background.
@Composable
internal fun AccountScreen_lambda_42(
    confirmingDeletion: MutableState<Boolean>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    onPasswordValueChange: (String) -> Unit,
    onSignedOut: () -> Unit,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    localPassword: MutableState<String>,
) {
    // Uses the error colour on a surface container to mark the destructive action, and falls back
    // to the variant colours while busy disables it.
    BrandOutlinedButton(
        enabled = !busy.value,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.error,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        onClick = {
            confirmingDeletion.value = false
            scope.launch {
                // confirmingDeletion is cleared before launching, so the prompt closes at once
                // instead of staying up until the coroutine finishes. deleteAccount gets busy,
                // message and the password holders so it can update them as it runs.
                deleteAccount(api, onSignedOut, busy, onPasswordValueChange, localPassword, message)
            }
        },
    ) { Text("Permanently delete", fontWeight = FontWeight.Bold) }
}

// Pull-to-refresh: bumps the vehicle list key on the vehicles page, otherwise reloads the profile.
private fun AccountScreen_lambda_43_0(
    signedIn: Boolean,
    scope: CoroutineScope,
    profileLoading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    accountPage: MutableState<AccountPage>,
    vehicleRefresh: MutableIntState,
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    message: MutableState<String?>,
    profileEmail: MutableState<String>,
    profileVerified: MutableState<Boolean>,
    profileMembership: MutableState<String>,
) {
    // Ignores the gesture when signed out or when a profile load or other work is already running.
    // For example, a second pull while profileLoading is true starts no second refresh.
    if (signedIn && !profileLoading.value && !busy.value) {
        if (accountPage.value == AccountPage.VEHICLES) {
            // Incrementing changes the observed int, for example from 3 to 4, so readers of
            // vehicleRefresh see a new value without any network call being made here.
            vehicleRefresh.intValue += 1
        } else {
            scope.launch {
                // refreshProfile gets profileLoading as its loading holder, which is the same flag
                // the guard above checks.
                refreshProfile(
                    api = api,
                    onVerificationUpdated = onVerificationUpdated,
                    onSignedOut = onSignedOut,
                    loading = profileLoading,
                    message = message,
                    profileEmail = profileEmail,
                    profileVerified = profileVerified,
                    profileMembership = profileMembership,
                )
            }
        }
    }
}

/**
 * Lays out a full-size, vertically scrolling column with a back button, then a blue section whose
 * title depends on the sign-in state. The section body is handed to AccountScreen_lambda_44_0_1
 * together with all of the shared state.
 */
@Composable
internal fun BoxScope.AccountScreen_lambda_44(
    scroll: ScrollState,
    signedIn: Boolean,
    accountPage: MutableState<AccountPage>,
    showBack: Boolean,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    mode: MutableState<AccountMode>,
    onNotices: () -> Unit,
    scope: CoroutineScope,
    secure: SessionStore,
    message: MutableState<String?>,
    api: SelvaLorApi,
    onPasswordValueChange: (String) -> Unit,
    onSignedOut: () -> Unit,
    confirmingDeletion: MutableState<Boolean>,
    profileEmail: MutableState<String>,
    profileVerified: MutableState<Boolean>,
    profileMembership: MutableState<String>,
    onVerificationUpdated: (Boolean) -> Unit,
    email: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    password: String,
    onSignedIn: (String) -> Unit,
    context: Context,
    localPassword: MutableState<String>,
    profileLoading: MutableState<Boolean>,
    vehicleRefresh: MutableIntState,
) {
    // imePadding comes after verticalScroll, so the keyboard inset becomes space inside the
    // scrolled content, and the last fields can be scrolled above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .imePadding()
            .padding(SelvaLorSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
    ) {
        // On a signed-in subpage, back returns to HOME and is disabled while busy. Otherwise a
        // back button appears only when showBack is true, and it calls onBack whatever busy is.
        if (signedIn && accountPage.value != AccountPage.HOME) {
            BrandBackButton(onClick = { accountPage.value = AccountPage.HOME }, enabled = !busy.value)
        } else if (showBack) {
            BrandBackButton(onClick = onBack)
        }
        BrandSection(
            title = if (signedIn) accountPage.value.title else when (mode.value) {
                AccountMode.LOGIN -> "Sign in"
                AccountMode.REGISTER -> "Create account"
                AccountMode.RECOVER -> "Reset password"
            },
            tone = BrandSectionTone.Blue,
        ) {
            // Arguments are positional and follow the callee's parameter order, not this
            // function's, so mode and busy must keep their places. The last argument is the
            // enclosing receiver scope.
            AccountScreen_lambda_44_0_1(
                signedIn,
                accountPage,
                onNotices,
                scope,
                secure,
                message,
                api,
                onPasswordValueChange,
                onSignedOut,
                confirmingDeletion,
                profileEmail,
                profileVerified,
                profileMembership,
                onVerificationUpdated,
                email,
                keyboard,
                mode,
                password,
                onSignedIn,
                context,
                busy,
                localPassword,
                profileLoading,
                vehicleRefresh,
                this,
            )
        }
    }
}

/*
 * Account-screen click handlers check input on the calling thread, then start suspend work in the
 * caller's coroutine scope. Each handler passes the screen's MutableState holders and callbacks to
 * a suspend routine such as signInWithPassword, updateProfileEmail, refreshVerification or
 * signOutAndClear. Checks and early returns run before launch, so a rejected click never starts a
 * coroutine. AccountRow is a separate reusable composable: one tappable row with an icon, a label,
 * an optional subtitle and a trailing glyph.
 */
package com.selvalor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sign-out has no precondition. It always launches and returns at once, so it can be called
 * straight from a click lambda while signOutAndClear runs inside the scope.
 */
private fun onSignOutClick(
    scope: CoroutineScope,
    secure: SessionStore,
    api: SelvaLorApi,
    onSignedOut: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>
) {
    scope.launch {
        signOutAndClear(
            secure = secure,
            api = api,
            onSignedOut = onSignedOut,
            busy = busy,
            message = message,
            onPasswordValueChange = onPasswordValueChange,
            localPassword = localPassword
        )
    }
}

private fun onProfileSaveClick(
    scope: CoroutineScope,
    profileEmail: MutableState<String?>,
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    onSignedOut: () -> Unit,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>
) {
    // A null from accountScreenProfileEmail ends the click without launching anything. A non-null
    // value is captured here, so the coroutine uses the email read at click time even if the state
    // changes before it runs.
    val targetEmail = accountScreenProfileEmail(profileEmail) ?: return
    scope.launch {
        updateProfileEmail(
            api = api,
            email = targetEmail,
            busy = busy,
            message = message,
            onSignedOut = onSignedOut,
            onPasswordValueChange = onPasswordValueChange,
            localPassword = localPassword
        )
    }
}

/**
 * Like sign-out, this does no validation and always launches. It hands profileLoading and the
 * three profile state holders to refreshVerification unchanged.
 */
private fun onVerificationUpdateClick(
    scope: CoroutineScope,
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    profileLoading: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean>,
    profileMembership: MutableState<String?>
) {
    scope.launch {
        refreshVerification(
            api = api,
            onVerificationUpdated = onVerificationUpdated,
            onSignedOut = onSignedOut,
            profileLoading = profileLoading,
            message = message,
            profileEmail = profileEmail,
            profileVerified = profileVerified,
            profileMembership = profileMembership
        )
    }
}

private fun onSignInClick(
    keyboard: SoftwareKeyboardController?,
    password: String,
    scope: CoroutineScope,
    email: MutableState<String>,
    mode: MutableState<AccountMode>,
    message: MutableState<UiFeedback?>,
    api: SelvaLorApi,
    onSignedIn: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>
) {
    // The safe call skips hiding when no keyboard controller is available. The keyboard is hidden
    // before validation, so it also closes when the input is rejected.
    keyboard?.hide()
    // Recovery only needs an email; every other mode also needs a password.
    val missing = accountScreenEmail(email).isBlank() || (accountScreenMode(mode) != AccountMode.RECOVER && password.isBlank())
    // For example, RECOVER mode with email "a@b" and an empty password gives missing = false and
    // launches. Any other mode with that blank password gives missing = true and stops here.
    if (missing) {
        // The error text follows the mode, so recovery never asks for a password it does not use.
        accountScreenShowMessage(message, UiFeedback.error(if (accountScreenMode(mode) == AccountMode.RECOVER) "Please enter your email." else "Please enter email and password."))
        return
    }
    scope.launch {
        signInWithPassword(
            api = api,
            password = password,
            onSignedIn = onSignedIn,
            busy = busy,
            message = message,
            mode = mode,
            email = email,
            onPasswordValueChange = onPasswordValueChange,
            localPassword = localPassword
        )
    }
}

/**
 * One tappable row; the whole row, not only the label, receives clicks when enabled.
 */
@Composable
private fun AccountRow(
    label: String,
    icon: AccountIcon,
    onClick: () -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
    disclosure: Boolean = true
) {
    val colors = MaterialTheme.colorScheme
    // The row is at least 48dp tall to keep a usable touch target. clip comes before clickable so
    // the press indication follows selvaLorControlShape. padding comes after clickable, so the
    // padded edges still take taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(selvaLorControlShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = SelvaLorSpacing.tight),
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AccountRowIcon(icon = icon, enabled = enabled)
        // weight(1f) lets the text column take the leftover width, which pushes the trailing glyph
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = label,
                color = if (enabled) colors.onSurface else colors.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall
            )
            // Only null hides the subtitle; an empty string still adds a Text.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (disclosure) {
            Text(
                text = "\u203a",
                modifier = Modifier.clearAndSetSemantics { },
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/*
 * Wraps Compose state holders for the account screens in named property accessors and keeps the
 * side-effecting steps beside them. Each accessor simply forwards to the holder's value, so a
 * write is seen by every composable that reads the same holder. loadProfile is the main path: it
 * flags loading, fetches the profile through SelvaLorApi, writes email, verification and membership
 * into the holders the caller passes, and maps failures to a UiFeedback message. openPrivacyPolicy
 * and setPassword likewise write only to the holders and callbacks they are given.
 */
package com.selvalor.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SessionStore
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors are extensions on the state type, so email and password both work on any
 * MutableState<String>; the name only documents intent.
 */
private var MutableState<AccountMode>.mode: AccountMode
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.email: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.password: String
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Local state is updated before the optional callback runs, so the field stays editable even when
 * the callback is null.
 */
internal fun setPassword(
    onPasswordValueChange: ((String) -> Unit)?,
    localPassword: MutableState<String>,
    next: String,
) {
    localPassword.password = next
    onPasswordValueChange?.invoke(next)
}

internal var MutableState<UiFeedback?>.message: UiFeedback?
    get() = value
    set(value) {
        this.value = value
    }


internal var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) {
        this.value = value
    }



internal fun openPrivacyPolicy(context: Context, message: MutableState<UiFeedback?>) {
    val uri = Uri.parse("https://parking-app.example/privacy")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        // No app on the device can open the link, so show the address instead.
        message.value = UiFeedback.info("Read the privacy policy at parking-app.example/privacy.")
    }
}

/**
 * Opens a new email to support; without an email app the address is shown instead.
 */
private fun emailSupportFallback(context: Context, message: MutableState<UiFeedback?>) {
    try {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@parking-help.example")))
    } catch (_: ActivityNotFoundException) {
        message.value = UiFeedback.info("Email support@parking-help.example for help.")
    }
}

private var MutableState<Boolean>.confirmingDeletion: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.profileEmail: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean?>.profileVerified: Boolean?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.profileLoading: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<SelvaLorPlusMembership?>.profileMembership: SelvaLorPlusMembership?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Reads and writes intValue so the counter stays an unboxed Int.
 */
private var MutableIntState.vehicleRefresh: Int
    get() = intValue
    set(value) {
        intValue = value
    }

private var MutableState<AccountPage>.accountPage: AccountPage
    get() = value
    set(value) {
        this.value = value
    }

internal suspend fun loadProfile(
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    profileLoading: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>,
    clearMessage: Boolean = false,
) {
    // Set before the request starts; the finally block clears it on every exit, including the
    // early return and cancellation.
    profileLoading.value = true
    try {
        val requestedUserId = api.currentUserId
        val profile = api.accountProfile()
        // Discard the profile if the signed-in user changed while the request was running.
        if (requestedUserId != api.currentUserId) {
            return
        }
        // With clearMessage false, only an earlier error is removed, so an info notice such as the
        // session-expired one survives a successful reload.
        if (clearMessage) {
            message.value = null
        } else if (message.value?.kind == FeedbackKind.Error) {
            message.value = null
        }
        profileEmail.value = profile.getString("email")
        profileVerified.value = profile.getBoolean("email_verified")
        profileMembership.value = SelvaLorPlusMembership.fromProfile(profile)
        // A null verification flag is reported as false.
        onVerificationUpdated(profileVerified.value == true)
    } catch (error: CancellationException) {
        throw error
    } catch (error: ApiRequestException) {
        // An unauthorized response signs the user out first and then leaves an info message rather
        // than an error.
        if (error.problem.code == "unauthorized") {
            onSignedOut()
            message.value = UiFeedback.info("Your session expired. Sign in to continue.")
        } else {
            message.value = UiFeedback.error(error.problem.message)
        }
    } catch (_: Exception) {
        message.value = UiFeedback.error("Could not load your account. Pull down to try again.")
    } finally {
        profileLoading.value = false
    }
}

/*
 * Builds pieces of the account screen: the cancel and confirm buttons of the account deletion
 * prompt, a pull-to-refresh handler, and the scrolling column that holds the page content. They
 * share state through MutableState holders passed in by the caller. busy disables controls while
 * work runs, confirmingDeletion controls the prompt, accountPage picks the signed-in subpage and
 * mode picks the signed-out form. Background work is launched on the caller's CoroutineScope
 * through deleteAccount and refreshProfile, which get the same holders so they can update message,
 * loading and profile values.
 */
// Dismisses the account deletion confirmation without deleting anything.
@Composable
internal fun AccountDeletionCancelButton(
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
internal fun AccountDeletionConfirmButton(
    confirmingDeletion: MutableState<Boolean>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    onPasswordValueChange: (String) -> Unit,
    onSignedOut: () -> Unit,
    message: MutableState<UiFeedback?>,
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
internal fun refreshAccountScreen(
    signedIn: Boolean,
    scope: CoroutineScope,
    profileLoading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    accountPage: MutableState<AccountPage>,
    vehicleRefresh: MutableIntState,
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>,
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
                    profileLoading = profileLoading,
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
 * title depends on the sign-in state. The section body is handed to accountScreenBody
 * together with all of the shared state.
 */
@Composable
internal fun BoxScope.AccountScreenContent(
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
    message: MutableState<UiFeedback?>,
    api: SelvaLorApi,
    onPasswordValueChange: (String) -> Unit,
    onSignedOut: () -> Unit,
    confirmingDeletion: MutableState<Boolean>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>,
    onVerificationUpdated: (Boolean) -> Unit,
    email: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    password: String,
    onSignedIn: (Boolean) -> Unit,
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
            // function's, so mode and busy must keep their places. The section's column scope is
            // the callee's receiver.
            accountScreenBody(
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
            )
        }
    }
}

/*
 * Renders the account area as one composable that branches on whether a user is signed in. All
 * screen state lives in MutableState holders owned by the caller. This body reads those holders
 * and writes them only from click handlers. Network work is handed to action functions for
 * sign-out, resend, the verification check and submit, which receive the same holders plus the API
 * and session store. The shared busy flag disables nearly every control while an action runs, and
 * accountPage or mode picks which signed-in page or signed-out form is drawn.
 */
// Content of the account section: the signed-in pages (home, profile, vehicles, payments, help)
// and the signed-out sign-in, register and recovery forms, with their actions.
@Composable
private fun ColumnScope.accountScreenBody(
    signedIn: Boolean,
    accountPage: MutableState<AccountPage>,
    onNotices: () -> Unit,
    scope: CoroutineScope,
    secure: SessionStore,
    message: MutableState<UiFeedback?>,
    api: SelvaLorApi,
    onPasswordValueChange: (String) -> Unit,
    onSignedOut: () -> Unit,
    confirmingDeletion: MutableState<Boolean>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>,
    onVerificationUpdated: (Boolean) -> Unit,
    email: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    mode: MutableState<AccountMode>,
    password: String,
    onSignedIn: (Boolean) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    localPassword: MutableState<String>,
    profileLoading: MutableState<Boolean>,
    vehicleRefresh: MutableIntState,
) {
            // signedIn is a plain value from the caller, so changing it recomposes into the other
            // branch. accountPage is read only when signed in and mode only when signed out, so
            // each keeps its last value across a sign-in change.
            if (signedIn) {
                when (accountPage.value) {
                    AccountPage.HOME -> {
                        // Reads the device's default time zone on each recomposition, so the
                        // greeting changes only when something else triggers a redraw.
                        val hour = LocalTime.now().hour
                        // The upper bounds are exclusive: hour 11 gives morning, hours 12 through
                        // 16 give afternoon, and 17 through 23 give evening.
                        val greeting = when {
                            hour < 12 -> "Good morning"
                            hour < 17 -> "Good afternoon"
                            else -> "Good evening"
                        }
                        Text(greeting, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                        // The membership card appears only once a membership has been loaded; a
                        // null value hides it.
                        profileMembership.value?.let { SelvaLorPlusCard(it) }
                        // The subtitle tests for an explicit false. An unknown (null) verification
                        // state falls back to the email, which is itself null until the profile
                        // has loaded.
                        AccountRow(
                            "Profile", AccountIcon.PROFILE,
                            { accountPage.value = AccountPage.PROFILE },
                            if (profileVerified.value == false) "Verify your email" else profileEmail.value,
                            enabled = !busy.value,
                        )
                        HorizontalDivider()
                        // Vehicles, payments and help switch accountPage in place. Notifications
                        // instead calls onNotices, leaving that navigation to the caller.
                        AccountRow("Vehicles", AccountIcon.VEHICLE, { accountPage.value = AccountPage.VEHICLES }, enabled = !busy.value)
                        HorizontalDivider()
                        AccountRow("Payment methods", AccountIcon.PAYMENT, { accountPage.value = AccountPage.PAYMENTS }, enabled = !busy.value)
                        HorizontalDivider()
                        AccountRow("Notifications", AccountIcon.BELL, onNotices, enabled = !busy.value)
                        HorizontalDivider()
                        AccountRow("Help & FAQ", AccountIcon.HELP, { accountPage.value = AccountPage.HELP }, enabled = !busy.value)
                        HorizontalDivider()
                        // Sign-out receives the password callback and localPassword along with the
                        // session store and API, so the action has the same password holders the
                        // form uses.
                        AccountRow(
                            "Sign out", AccountIcon.SIGN_OUT,
                            { onSignOutClick(scope, secure, api, onSignedOut, busy, message, onPasswordValueChange, localPassword) },
                            enabled = !busy.value,
                            disclosure = false,
                        )
                        // This only raises confirmingDeletion, and no deletion request is made
                        // from this body. The error colour marks the action as destructive, while
                        // the disabled colour falls back to onSurfaceVariant when busy.
                        TextButton(
                            onClick = { confirmingDeletion.value = true },
                            enabled = !busy.value,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                            contentPadding = PaddingValues(horizontal = SelvaLorSpacing.small, vertical = 0.dp),
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text("Delete account") }
                    }
                    AccountPage.PROFILE -> {
                        if (profileMembership.value != null) SelvaLorPlusBadge()
                        // The skeleton stands in only while a load runs and no email is known yet.
                        // A reload with an email already present keeps showing the existing
                        // details instead of a placeholder.
                        if (profileLoading.value && profileEmail.value == null) BrandSkeletonCards(count = 1)
                        profileEmail.value?.let { BrandDetail("Email", it) }
                        // A null verification state renders no status line at all rather than
                        // guessing either way.
                        profileVerified.value?.let {
                            Text(if (it) "Email verified" else "Email verification needed")
                        }
                        // Resending needs a definite false and a non-blank email, and it is also
                        // blocked while the profile is still loading.
                        if (profileVerified.value == false && !profileEmail.value.isNullOrBlank()) {
                            BrandButton(
                                onClick = { onResendVerificationClick(scope, profileEmail, api, busy, message, onSignedOut, onPasswordValueChange, localPassword) },
                                enabled = !busy.value && !profileLoading.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Resend verification email") }
                        }
                        // No load running and still no email means the last load ended without a
                        // profile, so a retry is offered. The retry reruns the verification check,
                        // which is given every profile holder to fill in and onVerificationUpdated
                        // to report the result.
                        if (!profileLoading.value && profileEmail.value == null) {
                            BrandOutlinedButton(
                                onClick = { onRetryProfileClick(scope, api, onVerificationUpdated, onSignedOut, profileLoading, message, profileEmail, profileVerified, profileMembership) },
                                enabled = !busy.value,
                            ) { Text("Try again") }
                        }
                    }
                    // The vehicles page drives the shared busy flag itself through this callback.
                    // The refresh counter's current value is passed, so incrementing it recomposes
                    // the list with a new argument.
                    AccountPage.VEHICLES -> AccountVehicles(api, vehicleRefresh.intValue) { waiting -> busy.value = waiting }
                    // Payments are not managed in-app; this page is static text only.
                    AccountPage.PAYMENTS -> BrandReadingPanel { Text("Manage your saved payment methods and complete paid parking checkouts on parking-help.example.") }
                    AccountPage.HELP -> {
                        // The question and answer pairs are rebuilt on each recomposition. Each
                        // one becomes a disclosure with the question as its header and the answer
                        // as its body.
                        val faqs = listOf(
                            "How do reservations work?" to "Choose a spot and review its quote. Hourly parking uses 15-minute increments. Hosts can also offer daily, weekly, or monthly prices. A short hold keeps the price and terms while you pay.",
                            "Where do I find spot access details?" to "Once confirmed, your reservation shows the address, host access instructions, and directions.",
                            "Can I extend my stay?" to "Open your reservation before it ends and choose Extend parking time.",
                            "How do host payouts work?" to "SelvaLor deducts a 15% host commission and a 3% processing fee from the pre-tax parking amount. Each reservation shows your expected payout.",
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
                            faqs.forEach { (question, answer) ->
                                BrandDisclosure(question) { Text(answer, style = MaterialTheme.typography.bodyMedium) }
                            }
                            BrandButton(
                                onClick = {
                                    try {
                                        // ACTION_SENDTO with a mailto URI targets only email apps.
                                        // When none is installed, startActivity throws
                                        // ActivityNotFoundException and the address is shown as an
                                        // info message instead.
                                        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@parking-help.example")))
                                    } catch (_: ActivityNotFoundException) {
                                        message.value = UiFeedback.info("Email support@parking-help.example for help.")
                                    }
                                },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Email support") }
                            // This second button skips the intent and goes straight to
                            // emailSupportFallback with the same context and message holder.
                            BrandTextButton(
                                onClick = { emailSupportFallback(context, message) },
                                enabled = !busy.value,
                            ) { Text("Contact support") }
                            BrandTextButton(onClick = privacyPolicyAction(context, message), enabled = !busy.value) { Text("Privacy policy") }
                        }
                    }
                }
            } else {
                // The signed-out branch draws the brand header, then the fields for the current
                // mode, then feedback, the submit button, a mode switch and the guest or support
                // link.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = SelvaLorSpacing.small),
                    horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The mark is decorative, so its content description is null; the wordmark
                    // next to it carries the accessible name.
                    Image(
                        painter = painterResource(R.drawable.brand_p),
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                    )
                    // On dark surfaces the wordmark is shown on a white plate.
                    if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
                        // A luminance under 0.5 counts as dark. A near-black surface at about 0.01
                        // takes this branch, while white at 1.0 uses the plain image below.
                        Surface(
                            shape = SelvaLorControlShape,
                            color = colorResource(R.color.selvalor_white),
                        ) {
                            Image(
                                painter = painterResource(R.drawable.brand_wordmark),
                                contentDescription = "SelvaLor",
                                modifier = Modifier
                                    .padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.tight)
                                    .height(32.dp),
                            )
                        }
                    } else {
                        Image(
                            painter = painterResource(R.drawable.brand_wordmark),
                            contentDescription = "SelvaLor",
                            modifier = Modifier.height(32.dp),
                        )
                    }
                }
                // In recovery the email is the only field, so the keyboard action is Done. In the
                // other modes Next moves focus on to the password.
                BrandOutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = { Text("Email address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = if (mode.value == AccountMode.RECOVER) ImeAction.Done else ImeAction.Next,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Recovery submits only an email, so the password field and the forgot link are
                // left out entirely.
                if (mode.value != AccountMode.RECOVER) {
                    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
                        // The field displays the caller's password string but writes through
                        // setPassword. setPassword is handed both the callback and localPassword,
                        // so every edit reaches both holders.
                        BrandOutlinedTextField(
                            value = password,
                            onValueChange = { setPassword(onPasswordValueChange, localPassword, it) },
                            label = { Text("Password") },
                            trailingIcon = if (mode.value == AccountMode.REGISTER) {
                                { Text("Must be at least 8 characters") }
                            } else null,
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        if (mode.value == AccountMode.LOGIN) {
                            // Keeps a 48dp minimum touch target.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                                        .clip(SelvaLorControlShape)
                                        .clickable(enabled = !busy.value, role = Role.Button) {
                                            // Each mode switch also clears the password and any
                                            // feedback, so a message from one form is not carried
                                            // over to another.
                                            mode.value = AccountMode.RECOVER
                                            setPassword(onPasswordValueChange, localPassword, "")
                                            message.value = null
                                        }
                                        .padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.stack),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "Forgot password?",
                                        style = MaterialTheme.typography.bodySmall.copy(
                                            fontWeight = FontWeight.Medium,
                                            textDecoration = TextDecoration.Underline,
                                        ),
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                    }
                }
                // Signed-out feedback sits above the submit button, between the fields and the
                // action.
                FeedbackMessage(message.value)
                // One submit action serves all three modes: it reads mode and receives the
                // keyboard controller along with the form state and both password holders. The
                // 52dp minimum height makes it taller than the 48dp link targets.
                BrandButton(
                    onClick = { onSignInClick(keyboard, password, scope, email, mode, message, api, onSignedIn, busy, onPasswordValueChange, localPassword) },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    Text(
                        when (mode.value) {
                            AccountMode.LOGIN -> "Sign in"
                            AccountMode.REGISTER -> "Create account"
                            AccountMode.RECOVER -> "Send reset link"
                        },
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    )
                }
                // Each mode offers a way out below the button. Login links to register, register
                // links back to login, and recovery shows a back button to sign in.
                when (mode.value) {
                    AccountMode.LOGIN -> Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier = Modifier
                                .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                                .clip(SelvaLorControlShape)
                                .clickable(enabled = !busy.value, role = Role.Button) {
                                    mode.value = AccountMode.REGISTER
                                    setPassword(onPasswordValueChange, localPassword, "")
                                    message.value = null
                                }
                                .padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.stack),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "Need an account? Create account",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    AccountMode.REGISTER -> Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier = Modifier
                                .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                                .clip(SelvaLorControlShape)
                                .clickable(enabled = !busy.value, role = Role.Button) {
                                    mode.value = AccountMode.LOGIN
                                    setPassword(onPasswordValueChange, localPassword, "")
                                    message.value = null
                                }
                                .padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.stack),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "Already have an account? Sign in",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Going back resets the same three values as the other mode links: mode,
                    // password and message.
                    AccountMode.RECOVER -> BrandBackButton(
                        label = "Sign in",
                        onClick = { mode.value = AccountMode.LOGIN; setPassword(onPasswordValueChange, localPassword, ""); message.value = null },
                        enabled = !busy.value,
                    )
                }
                // Shown in every signed-out mode and centred with ColumnScope.align, which needs
                // this body to run as a ColumnScope extension.
                BrandTextButton(
                    onClick = { emailSupportFallback(context, message) },
                    enabled = !busy.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Use as guest or continue support by email") }
                BrandTextButton(
                    onClick = privacyPolicyAction(context, message),
                    enabled = !busy.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Privacy policy") }
            }
            // While busy, a skeleton card is appended after any page except vehicles, where busy
            // is set by the AccountVehicles callback.
            if (busy.value && accountPage.value != AccountPage.VEHICLES) BrandSkeletonCards(count = 1)
            // Signed-in pages show feedback below their content.
            if (signedIn) FeedbackMessage(message.value)
}

/*
 * Account-screen click handlers check input on the calling thread, then start suspend work in the
 * caller's coroutine scope. Each handler passes the screen's MutableState holders and callbacks to
 * a suspend routine such as accountSubmit, resendVerification, reloadProfile or
 * signOutAction. Checks and early returns run before launch, so a rejected click never starts a
 * coroutine. AccountRow is a separate reusable composable: one tappable row with an icon, a label,
 * an optional subtitle and a trailing glyph.
 */
/**
 * Sign-out has no precondition. It always launches and returns at once, so it can be called
 * straight from a click lambda while signOutAction runs inside the scope.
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
        signOutAction(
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

private fun onResendVerificationClick(
    scope: CoroutineScope,
    profileEmail: MutableState<String?>,
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    onSignedOut: () -> Unit,
    onPasswordValueChange: (String) -> Unit,
    localPassword: MutableState<String>
) {
    // A null profile email ends the click without launching anything. A non-null
    // value is captured here, so the coroutine uses the email read at click time even if the state
    // changes before it runs.
    val targetEmail = profileEmail.profileEmail ?: return
    scope.launch {
        resendVerification(
            api = api,
            targetEmail = targetEmail,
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
 * three profile state holders to reloadProfile unchanged.
 */
private fun onRetryProfileClick(
    scope: CoroutineScope,
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    profileLoading: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>
) {
    scope.launch {
        reloadProfile(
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
    val missing = email.email.isBlank() || (mode.mode != AccountMode.RECOVER && password.isBlank())
    // For example, RECOVER mode with email "a@b" and an empty password gives missing = false and
    // launches. Any other mode with that blank password gives missing = true and stops here.
    if (missing) {
        // The error text follows the mode, so recovery never asks for a password it does not use.
        message.message = UiFeedback.error(if (mode.mode == AccountMode.RECOVER) "Please enter your email." else "Please enter email and password.")
        return
    }
    scope.launch {
        accountSubmit(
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
    // the press indication follows SelvaLorControlShape. padding comes after clickable, so the
    // padded edges still take taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(SelvaLorControlShape)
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

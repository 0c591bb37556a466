/*
 * Completes an emailed account link, either confirming an email address or setting a new password
 * from the link's token. One composable holds the typed password, a feedback message, a busy flag
 * and a completed flag, all keyed to the link. The main button launches a coroutine that calls the
 * matching SelvaLorApi method. On success it clears the password, hides the form, shows a success
 * message and calls onComplete. On failure the form stays and an error is shown.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.AuthLink
import com.selvalor.android.core.AuthLinkKind
import com.selvalor.android.core.SelvaLorApi

import kotlinx.coroutines.launch

@Composable
internal fun AccountLinkScreen(
    api: SelvaLorApi,
    link: AuthLink,
    onComplete: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Saveable and keyed on link, so the typed password survives configuration changes but starts
    // empty again when a different link is shown.
    var password by rememberSaveable(link) { mutableStateOf("") }
    // Saved through uiFeedbackSaver, so the last success or error message is still visible after
    // the screen is recreated.
    var message by rememberSaveable(link, stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    // Uses plain remember rather than rememberSaveable, so after recreation busy starts false even
    // if a request had been running.
    var busy by remember(link) { mutableStateOf(false) }
    // Once true, the form and submit button are no longer composed, so the same token cannot be
    // submitted again from this screen.
    var completed by rememberSaveable(link) { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.tappableElement)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = SelvaLorReadableWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(SelvaLorSpacing.screen),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
            ) {
                Text(
                    if (link.kind == AuthLinkKind.VERIFY) "Verify your email" else "Choose a new password",
                    style = MaterialTheme.typography.headlineMedium,
                )
                FeedbackMessage(message)
                // After success, only the heading, the feedback message and the back button
                // remain.
                if (!completed) {
                    // Only reset links need input; verify links show just the button.
                    if (link.kind == AuthLinkKind.RESET) {
                        BrandOutlinedTextField(
                            password,
                            { password = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("New password") },
                            supportingText = { Text("Enter the password you want to use.") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                    BrandButton(
                        onClick = {
                            scope.launch {
                                // Set before the network call so the submit and back buttons are
                                // disabled while it runs; the finally block clears it on every
                                // outcome.
                                busy = true
                                try {
                                    if (link.kind == AuthLinkKind.VERIFY) {
                                        api.verifyEmail(link.token)
                                    } else {
                                        api.resetPassword(link.token, password)
                                    }
                                    // The password is cleared after a successful reset, so the
                                    // saved state no longer holds it.
                                    password = ""
                                    completed = true
                                    message = UiFeedback.success(
                                        if (link.kind == AuthLinkKind.VERIFY) {
                                            "Email verified. Sign in to continue."
                                        } else {
                                            "Password changed. Sign in again."
                                        },
                                    )
                                    // Passes true for a password reset and false for an email
                                    // verification, so the caller can tell which kind of link
                                    // finished.
                                    onComplete(link.kind == AuthLinkKind.RESET)
                                } catch (error: ApiRequestException) {
                                    // Problems reported by the server show the server's own
                                    // message. Any other exception falls through to the generic
                                    // connection text below.
                                    message = UiFeedback.error(error.problem.message)
                                } catch (e: Exception) {
                                    message = UiFeedback.error(
                                        "Could not complete this request. Check your connection or request a new email link.",
                                    )
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy && (link.kind == AuthLinkKind.VERIFY || password.isNotEmpty()),
                    ) {
                        Text(if (link.kind == AuthLinkKind.VERIFY) "Verify email" else "Change password")
                    }
                }
                // Stays available after completion but is disabled while a request is in flight,
                // so the screen is not left mid-request.
                BrandTextButton(onClick = onClose, enabled = !busy) { Text("Back to sign in") }
            }
        }
    }
}

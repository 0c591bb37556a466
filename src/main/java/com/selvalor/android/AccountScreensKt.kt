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

/**
 * These accessors are extensions on the state type, so email, password and profileEmail all work
 * on any MutableState<String>; the name only documents intent.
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
private fun setPassword(
    onPasswordValueChange: ((String) -> Unit)?,
    localPassword: MutableState<String>,
    next: String,
) {
    localPassword.password = next
    onPasswordValueChange?.invoke(next)
}

private var MutableState<UiFeedback?>.message: UiFeedback?
    get() = value
    set(value) {
        this.value = value
    }


private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) {
        this.value = value
    }



private fun openPrivacyPolicy(context: Context, message: MutableState<UiFeedback?>) {
    val uri = Uri.parse("https://parking-app.example/privacy")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        // No app on the device can open the link, so show the address instead.
        message.value = UiFeedback.info("Read the privacy policy at parking-app.example/privacy.")
    }
}

private var MutableState<Boolean>.confirmingDeletion: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.profileEmail: String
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

private suspend fun loadProfile(
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    profileLoading: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String>,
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

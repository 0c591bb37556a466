/*
 * Restores a saved session from a stored refresh token and records in the view model whether the
 * user is signed in and has a verified email. Without a stored token it returns and changes
 * nothing. An "unauthorized" API error clears all signed-in and navigation state through
 * clearSignedInSession. Any other failure only posts a feedback message.
 */
package com.selvalor.android

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SecureSession

internal suspend fun restoreSavedSession(
    secure: SecureSession,
    api: SelvaLorApi,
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
    message: MutableState<UiFeedback?>
) {
    val savedRefresh = secure.loadRefreshToken()
    if (savedRefresh == null) return
    try {
        val session = api.restoreSession(savedRefresh)
        vm.signedIn = true
        val user = session.optJSONObject("user")
        // Verified only when the response has a "user" object with email_verified true; a missing
        // object or field counts as unverified.
        vm.emailVerified = user != null && user.optBoolean("email_verified")
    } catch (error: ApiRequestException) {
        // Only this code resets session and navigation state; other API problems leave it as it
        // was.
        if (error.problem.code == "unauthorized") {
            clearSignedInSession(
                vm, context, publicState, mainState,
                page, oneTimeEntry, passBookingId,
                publicIntent, showOneTimeReservations,
                accountReturn, accountNotice,
                oneTimeLocation, oneTimeArea,
                oneTimeCreateEntry, oneTimeMineEntry, true
            )
        } else {
            message.value = UiFeedback.success("Email verified. Sign in or refresh your account to continue.")
        }
    } catch (_: Exception) {
        // Non-API exceptions get the same message as other API errors.
        message.value = UiFeedback.success("Email verified. Sign in or refresh your account to continue.")
    }
}

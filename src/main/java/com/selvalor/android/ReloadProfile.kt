/*
 * Delegates to loadProfile with clearMessage set to true, making its body the same as
 * refreshProfile's, with all state holders and callbacks forwarded as given.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi

internal suspend fun reloadProfile(
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    profileLoading: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>
) {
    // Order matters: the two MutableState<Boolean> arguments, profileLoading and profileVerified,
    // could be swapped without a compile error.
    loadProfile(
        api,
        onVerificationUpdated,
        onSignedOut,
        profileLoading,
        message,
        profileEmail,
        profileVerified,
        profileMembership,
        clearMessage = true
    )
}

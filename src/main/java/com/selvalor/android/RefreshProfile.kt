/*
 * Loads the profile through loadProfile with clearMessage set to true, passing every callback and
 * state holder through unchanged.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi

internal suspend fun refreshProfile(
    api: SelvaLorApi,
    onVerificationUpdated: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    profileLoading: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    profileEmail: MutableState<String?>,
    profileVerified: MutableState<Boolean?>,
    profileMembership: MutableState<SelvaLorPlusMembership?>
) {
    // The arguments are passed by position, and profileLoading and profileVerified are both
    // MutableState<Boolean>, so swapping them would still compile but update the wrong state.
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

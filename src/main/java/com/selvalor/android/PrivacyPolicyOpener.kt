/*
 * Adapts openPrivacyPolicy into a no-argument callback that keeps the context and message state
 * for each call.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PrivacyPolicyOpener(
    private val context: Context,
    private val message: MutableState<UiFeedback?>,
) : () -> Unit {
    override fun invoke() {
        openPrivacyPolicy(context, message)
    }
}

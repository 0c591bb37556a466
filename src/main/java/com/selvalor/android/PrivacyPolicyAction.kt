/*
 * Returns a no-argument lambda calling openPrivacyPolicy with the captured context and message.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun privacyPolicyAction(context: Context, message: MutableState<UiFeedback?>): () -> Unit = {
    openPrivacyPolicy(context, message)
}

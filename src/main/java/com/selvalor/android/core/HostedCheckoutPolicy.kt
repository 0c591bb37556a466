/*
 * Pure checks for resuming a checkout hold and for accepting a hosted checkout URL.
 */
package com.selvalor.android.core

import java.net.URI

object HostedCheckoutPolicy {
    fun canResumeHold(expiresAtEpochMillis: Long?, nowEpochMillis: Long): Boolean =
        expiresAtEpochMillis != null && nowEpochMillis < expiresAtEpochMillis

    fun accepts(value: String, nativeCredentialsPresent: Boolean): Boolean {
        // Present native credentials, an overlong value or surrounding whitespace reject outright;
        // URI parse errors map to false.
        if (nativeCredentialsPresent || value.length > 8192 || value != value.trim()) {
            return false
        }
        return runCatching {
            val url = URI(value)
            url.scheme == "https" &&
                url.host == "checkout.stripe.com" &&
                url.rawUserInfo == null &&
                url.port in setOf(-1, 443)
        }.getOrDefault(false)
    }
}

/*
 * Accepts a photo reference only if it is an https URL with a host and no user info, or a relative
 * media path; unparseable input gives false.
 */
package com.selvalor.android.core

import java.net.URI

fun isPublicPhotoReference(value: String) = runCatching {
    val uri = URI(value)
    if (uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null) return@runCatching true
    // Otherwise only relative first-party media paths without ".." segments are accepted.
    uri.scheme == null && uri.rawAuthority == null && value.startsWith("/v1/media/") && !value.contains("..")
}.getOrDefault(false)

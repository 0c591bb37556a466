/*
 * Checks an incoming link against an expected host and, if it passes every rule, turns it into a
 * verify-email or reset-password kind plus its token. Any rule that fails yields null.
 */
package com.selvalor.android.core

import java.net.URI
import java.net.URLDecoder

internal class AuthLink private constructor(
    val kind: AuthLinkKind,
    val token: String,
) {
    companion object {
        fun parse(raw: String, host: String): AuthLink? {
            return try {
                val uri = URI(raw)
                // Rejects a blank expected host, non-https schemes, other hosts (compared
                // case-insensitively), user info, fragments, and any explicit port other than 443.
                if (host.isBlank() ||
                    uri.scheme != "https" ||
                    !uri.host.equals(host, ignoreCase = true) ||
                    uri.userInfo != null ||
                    uri.fragment != null ||
                    uri.port !in listOf(-1, 443)
                ) return null
                val kind = when (uri.path) {
                    "/auth/verify-email" -> AuthLinkKind.VERIFY
                    "/auth/reset-password" -> AuthLinkKind.RESET
                    else -> return null
                }
                // The query must consist of exactly one "token=..." field.
                val fields = uri.rawQuery?.split('&').orEmpty()
                // Anything other than a single field, such as "token=a&x=1", yields null.
                val tokenField = fields.singleOrNull()
                    ?.takeIf { it.startsWith("token=") }
                    ?.substringAfter('=')
                val token = tokenField?.let { URLDecoder.decode(it, "UTF-8") }
                // The decoded token must be exactly 43 letters, digits, underscores or hyphens.
                if (token == null || !Regex("^[A-Za-z0-9_-]{43}$").matches(token)) return null
                AuthLink(kind, token)
            } catch (_: Exception) {
                // Malformed URIs or bad percent-escapes throw, and those errors become null here
                // rather than reaching the caller.
                null
            }
        }
    }
}

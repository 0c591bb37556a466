/*
 * Names the two link purposes AuthLink.parse recognises: email verification and password reset.
 */
package com.selvalor.android.core

internal enum class AuthLinkKind { VERIFY, RESET }

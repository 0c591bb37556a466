/*
 * Names the two link purposes AuthLink.parse recognises: email verification and password reset.
 */
package com.selvalor.android.core

enum class AuthLinkKind { VERIFY, RESET }

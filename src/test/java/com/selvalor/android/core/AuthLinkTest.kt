/*
 * Checks AuthLink.parse. It accepts only an https verify-email or reset-password link on the
 * expected host that carries a single well-formed token. Every other shape gives null.
 */
package com.selvalor.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthLinkTest {
    /**
     * Eight repeats of a five-character group plus three more characters give a 43-character token
     * of letters, digits, underscore and hyphen.
     */
    private val token = "Ab3_-".repeat(8) + "xyz"
    private val host = "app-links.example"

    @Test
    fun acceptsVerifyAndResetLinks() {
        val verify = AuthLink.parse("https://$host/auth/verify-email?token=$token", host)!!
        assertEquals(AuthLinkKind.VERIFY, verify.kind)
        assertEquals(token, verify.token)
        // Host matching ignores case, and the explicit default port 443 is accepted.
        val reset = AuthLink.parse("https://APP-LINKS.example:443/auth/reset-password?token=$token", host)!!
        assertEquals(AuthLinkKind.RESET, reset.kind)
        // Percent-escapes are decoded before the token check.
        assertEquals(token, AuthLink.parse("https://$host/auth/verify-email?token=${token.replace("-", "%2D")}", host)?.token)
    }

    @Test
    fun rejectsLinksBreakingAnyRule() {
        // Each link breaks one rule: scheme, host, user info, fragment, port, path, an extra
        // parameter, a token one character too long, a bad token character, an invalid percent
        // escape, or a missing token; the link is also the assertion message.
        listOf(
            "http://$host/auth/verify-email?token=$token",
            "https://other.example/auth/verify-email?token=$token",
            "https://user@$host/auth/verify-email?token=$token",
            "https://$host/auth/verify-email?token=$token#x",
            "https://$host:8443/auth/verify-email?token=$token",
            "https://$host/auth/other?token=$token",
            "https://$host/auth/verify-email?token=$token&x=1",
            "https://$host/auth/verify-email?token=${token}A",
            "https://$host/auth/verify-email?token=${token.dropLast(1)}!",
            "https://$host/auth/verify-email?token=%zz",
            "https://$host/auth/verify-email",
        ).forEach { assertNull(it, AuthLink.parse(it, host)) }
        // A blank expected host refuses even a well-formed link.
        assertNull(AuthLink.parse("https://$host/auth/verify-email?token=$token", " "))
    }
}

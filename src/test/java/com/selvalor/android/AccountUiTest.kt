/*
 * UI tests that launch MainActivity under Robolectric on a tall 411 dp screen and drive it through
 * Compose semantics against the stub ApiServer started by AppRule. Each test prepares server state
 * first, often with a separate SelvaLorApi client holding its own MemorySession. It then opens the
 * activity through run and taps and types by visible text, waiting up to ten seconds for text to
 * appear or disappear. Tests read emailed links from the server's outbox and reopen them as deep
 * links. They plant or inspect the app's stored refresh token in the same preferences file
 * SecureSession writes. They also shift the server clock to expire tokens.
 */
package com.selvalor.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.stub.api.ApiServer
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The account jobs through MainActivity against the replacement server, one test per job, then the session rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AccountUiTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * AppRule wraps the compose rule, so the server is running and onboarding is marked done
     * before run launches the activity.
     */
    @get:Rule val rules = appRules(app, compose)

    private val email = "ana@example.com"
    private val password = "Parking-Pass-2026"
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is the same file and the same "refresh_token" key SecureSession uses, so a test can
     * plant a session before launch or check whether the app cleared or rotated it.
     */
    private val session get() = context.getSharedPreferences("selvalor_session", Context.MODE_PRIVATE)
    /**
     * A client separate from the app, used to register, sign in and read vehicles on the server;
     * it shares no session with the app.
     */
    private val api = SelvaLorApi("https://service.example", MemorySession())

    private fun run(link: String? = null, steps: () -> Unit) {
        // The activity gets ACTION_VIEW with the link as its data, so emailed links arrive as they
        // would from a mail app; with no link the data is null.
        val intent = Intent(Intent.ACTION_VIEW, link?.let(Uri::parse), context, MainActivity::class.java)
        // use closes the scenario after the steps, so each run starts a fresh activity.
        ActivityScenario.launch<MainActivity>(intent).use { steps() }
    }

    /**
     * Requiring a click action skips plain text with the same label, such as a heading that
     * repeats a button's words.
     */
    private fun control(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun tap(text: String, node: SemanticsNodeInteraction = control(text)) {
        // Scrolling throws for a node outside any scrollable container, so failures are ignored
        // and the click follows either way.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Replacement, not appending, lets a test retype a field, as the second password attempt does.
     */
    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /**
     * Polls the whole semantics tree, so any node with the exact text counts, clickable or not.
     */
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Swipes down on the scrollable content, which these tests use to make the screen reload the
     * profile from the server.
     */
    private fun pull() = compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }

    /**
     * Fails the test with a null error when no mail was sent to this address.
     */
    private fun lastLink() = app.server.lastMail(email)!!.link

    /**
     * Robolectric records the intents the app starts instead of opening them; this takes the
     * latest one.
     */
    private fun started() = shadowOf(context).nextStartedActivity

    /** Signs in on the Account tab; the shell then returns to Find, so this opens Account again. */
    private fun signIn() {
        tap("Account")
        type("Email address", email)
        type("Password", password)
        tap("Sign in")
        // The sign-in form leaving the screen marks the sign-in as done.
        gone("Email address")
        tap("Account")
        see("Payment methods")
    }

    // Native graphics measure text as a device does.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun registerMailsAVerificationLink() = run {
        // Each tab label stays whole on one line at 411 dp.
        val layouts = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the Text node itself; the action appends its layout to the
        // list, and single() also asserts there was exactly one.
        compose.onNodeWithText("Reservations", useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(1, layouts.single().lineCount)
        tap("Account")
        tap("Need an account? Create account")
        // The padded address is trimmed by the app, since the mail is found below under the bare
        // address.
        type("Email address", " $email ")
        type("Password", password)
        tap("Create account")
        see("Registration request received. If this account needs verification, instructions will arrive by email.")
        assertTrue(lastLink().startsWith("https://app-links.example/auth/verify-email?token="))
    }

    @Test fun signInAsksForBothFieldsThenOpensTheAccount() {
        app.verifiedAccount(email, password)
        run {
            tap("Account")
            // Both fields are still empty, so the app answers locally.
            tap("Sign in")
            see("Please enter email and password.")
            signIn()
            tap("Profile")
            see("Email: $email")
            see("Email verified")
        }
    }

    @Test fun forgotPasswordMailsAResetLink() {
        app.verifiedAccount(email, password)
        run {
            tap("Account")
            tap("Forgot password?")
            type("Email address", email)
            tap("Send reset link")
            see("If this email has a SelvaLor account, password reset instructions will arrive.")
        }
        assertTrue(lastLink().startsWith("https://app-links.example/auth/reset-password?token="))
    }

    @Test fun emailedLinksVerifyTheAddressAndSetANewPassword() {
        // Registered through the API and not yet verified, so the newest mail is the verification
        // link.
        runBlocking { api.register(email, password) }
        run(lastLink()) {
            tap("Verify email")
            see("Email verified. Sign in to continue.")
        }
        // The reset link opens while the app holds a session: the app signs out and asks for the new password.
        val store = MemorySession()
        // Signing in first gives a refresh token to plant, and the forgot-password call comes
        // after it so the newest mail is the reset link.
        runBlocking { SelvaLorApi("https://service.example", store).signIn(email, password); api.forgotPassword(email) }
        session.edit().putString("refresh_token", store.token).commit()
        run(lastLink()) {
            // Comparing against the planted token lets either removal or replacement count as the
            // app leaving that session.
            compose.waitUntil(10_000) { session.getString("refresh_token", null) != store.token }
            // The button stays disabled while the new password field is empty.
            control("Change password").assertIsNotEnabled()
            type("New password", "Fresh-Pass-2027")
            tap("Change password")
            see("Password changed. Sign in again.")
            tap("Back to sign in")
            see("Password changed. Sign in with your new password.")
            type("Email address", email)
            type("Password", password)
            tap("Sign in")
            // The old password is now refused.
            see("Email or password is incorrect.")
            type("Password", "Fresh-Pass-2027")
            tap("Sign in")
            gone("Email address")
        }
        // Checked through the API after the activity closed: the new password works and the
        // earlier verification still stands.
        val user = runBlocking { api.signIn(email, "Fresh-Pass-2027") }.getJSONObject("user")
        assertTrue(user.getBoolean("email_verified"))
    }

    @Test fun unverifiedEmailResendsTheLinkAndShowsVerifiedAfterRefresh() {
        runBlocking { api.register(email, password) }
        run {
            signIn()
            see("Verify your email")
            tap("Profile")
            see("Email verification needed")
            tap("Resend verification email")
            see("If this email needs verification, a new link will arrive.")
            // One mail from registration and one from the resend.
            assertEquals(2, app.server.outbox.count { it.to == email })
            // Verified outside the app, so the profile shows it only after the reload that pull
            // triggers.
            runBlocking { api.verifyEmail(lastLink().substringAfter("token=")) }
            pull()
            see("Email verified")
        }
    }

    @Test fun storedSessionIsRestoredAndAnEndedOneSignsTheAppOut() {
        app.verifiedAccount(email, password)
        val store = MemorySession()
        runBlocking { SelvaLorApi("https://service.example", store).signIn(email, password) }
        // The app starts with this token as its stored session.
        session.edit().putString("refresh_token", store.token).commit()
        run {
            tap("Account")
            see("Payment methods")
            // The profile load has returned once the Profile row shows the email.
            see(email)
            // The restore rotated the refresh token.
            assertNotEquals(store.token, session.getString("refresh_token", null))
            // Both tokens have expired on the server's clock: the next call ends the session.
            app.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(31))
            // Opening Vehicles makes the first authorized call after the clock jump.
            tap("Vehicles")
            see("Your session ended. Sign in again to continue.")
            control("Sign in").assertExists()
            // Ending the session also removes the stored token.
            assertNull(session.getString("refresh_token", null))
        }
    }

    @Test fun homeShowsSelvaLorPlusOnlyWhileTheMembershipLasts() {
        app.verifiedAccount(email, password)
        app.server.grantPlus(email, Instant.now().plus(Duration.ofDays(30)))
        run {
            signIn()
            see("SelvaLor+")
            tap("Profile")
            see("SelvaLor+ member")
            // The membership now ended a minute ago; pull reloads the profile so the app sees it.
            app.server.grantPlus(email, Instant.now().minusSeconds(60))
            pull()
            gone("SelvaLor+ member")
            // The back arrow has no text, so it is found by its content description and passed to
            // tap.
            tap("Back", compose.onNodeWithContentDescription("Back"))
            see("Payment methods")
            // The account home also drops the membership item after the reload.
            gone("SelvaLor+")
        }
    }

    @Test fun signOutRevokesTheSessionAndKeepsItWhenTheServerCannotBeReached() {
        app.verifiedAccount(email, password)
        run {
            signIn()
            // Kept before sign-out to check below that the server revoked it, not only the app.
            val revoked = session.getString("refresh_token", null)
            tap("Sign out")
            compose.waitUntil(10_000) { session.getString("refresh_token", null) == null }
            see("Signed out.")
            val refresh = assertThrows(ApiRequestException::class.java) {
                // Restoring with the revoked token is refused by the server as unauthorized.
                runBlocking { SelvaLorApi("https://service.example", MemorySession().apply { token = revoked }).restoreSession("") }
            }
            assertEquals("unauthorized", refresh.problem.code)
            signIn()
            // The stopped server makes sign-out fail as if the network were down.
            app.server.stop()
            tap("Sign out")
            see("Could not sign out. Check your connection and try again.")
            control("Payment methods").assertExists()
            // A failed sign-out leaves the app signed in with its token still stored.
            assertTrue(session.getString("refresh_token", null) != null)
            // A new server is started so AppRule.after has a running server to stop.
            app.server = ApiServer.start()
        }
    }

    @Test fun deleteAccountConfirmsThenEndsAccess() {
        app.verifiedAccount(email, password)
        run {
            signIn()
            // A profile load still running when the session ends would sign the app out over the message.
            see(email)
            tap("Delete account")
            see("Delete account?")
            tap("Permanently delete")
            gone("Payment methods")
            see("Account access is disabled. Your deletion request is with support.")
            control("Sign in").assertExists()
        }
        // The deleted account can no longer sign in.
        val login = assertThrows(ApiRequestException::class.java) { runBlocking { api.signIn(email, password) } }
        assertEquals("invalid_credentials", login.problem.code)
    }

    @Test fun vehiclesAreAddedEditedAndRemoved() {
        app.verifiedAccount(email, password)
        // Signs the test's own client in so it can read the account's vehicles below.
        runBlocking { api.signIn(email, password) }
        run {
            signIn()
            tap("Vehicles")
            see("Add a vehicle to use when you book parking.")
            tap("Add vehicle")
            control("Save vehicle").assertIsNotEnabled()
            type("Plate", "7ABC123")
            type("State", "ca1l")
            // The field turned "ca1l" into the two-letter uppercase code.
            compose.onNode(hasText("State") and hasSetTextAction()).assert(hasText("CA"))
            type("Make", "Honda")
            type("Model", "Civic")
            type("Color", "Blue")
            tap("SUV")
            tap("Save vehicle")
            see("Vehicle saved.")
            see("7ABC123 · CA")
            tap("Edit")
            type("Color", "Red")
            tap("Save vehicle")
            // The edit shows no message to wait for, so the test polls the server until the color
            // changes.
            compose.waitUntil(10_000) { runBlocking { api.vehicles() }.single().getString("color") == "Red" }
            // Editing the color kept the type chosen when the vehicle was added.
            assertEquals("suv", runBlocking { api.vehicles() }.single().getString("vehicle_type"))
            tap("Edit")
            tap("Remove")
            see("Remove Honda Civic?")
            // The confirmation dialog's button is the last node labelled Remove; the edit form's
            // Remove button also matches.
            tap("Remove", compose.onAllNodes(hasText("Remove") and hasClickAction()).onLast())
            see("Vehicle removed.")
            see("Add a vehicle to use when you book parking.")
        }
        assertTrue(runBlocking { api.vehicles() }.isEmpty())
    }

    @Test fun paymentsAndHelpPagesWithTheSupportEmail() {
        app.verifiedAccount(email, password)
        run {
            signIn()
            tap("Payment methods")
            see("Manage your saved payment methods and complete paid parking checkouts on parking-help.example.")
            tap("Back", compose.onNodeWithContentDescription("Back"))
            tap("Help & FAQ")
            see("How do reservations work?")
            tap("Email support")
            val mail = started()
            // Email support starts a mail intent instead of sending anything itself.
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:support@parking-help.example", mail.dataString)
            // Without an email app the address is shown instead.
            shadowOf(context).checkActivities(true)
            // Starting an activity now fails for lack of a handler, so the app shows the address
            // in a message.
            tap("Contact support")
            see("Email support@parking-help.example for help.")
        }
    }

    @Test fun privacyPolicyOpensInTheBrowserOrShowsItsAddress() = run {
        tap("Account")
        tap("Privacy policy")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://parking-app.example/privacy", view.dataString)
        // From here no activity can handle the link, so the second tap shows the address as text.
        shadowOf(context).checkActivities(true)
        tap("Privacy policy")
        see("Read the privacy policy at parking-app.example/privacy.")
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndAnEndedSessionIsDropped() = runBlocking {
        app.verifiedAccount(email, password)
        val store = MemorySession()
        var ended = 0
        // The callback counts how often the client reports that its session ended.
        val client = SelvaLorApi("https://service.example", store) { ended++ }
        client.signIn(email, password)
        val first = store.token
        // The server no longer takes the access token the client still holds as fresh: one refresh, one retry.
        app.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(20))
        // The profile call succeeds after the client refreshes and retries it.
        assertEquals(email, client.accountProfile().getString("email"))
        // The refresh stored a new refresh token.
        assertNotEquals(first, store.token)
        assertEquals(0, ended)
        // A refresh token used up by that rotation, presented again, ends the whole session.
        val reuse = assertThrows(ApiRequestException::class.java) {
            // Presenting the first, already rotated token is refused as unauthorized.
            runBlocking { SelvaLorApi("https://service.example", MemorySession().apply { token = first }).restoreSession("") }
        }
        assertEquals("unauthorized", reuse.problem.code)
        // The reuse ended the session on the server, so the client's current token is refused too.
        val call = assertThrows(ApiRequestException::class.java) { runBlocking { client.vehicles() } }
        assertEquals("unauthorized", call.problem.code)
        // The client reported the end once and then cleared its stored token and its current user
        // id.
        assertEquals(1, ended)
        assertNull(store.token)
        assertNull(client.currentUserId)
    }
}

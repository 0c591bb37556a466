/*
 * Drives MainActivity under Robolectric against the replacement server to check the notices feed
 * and push registration. Each test first seeds server state through helpers: signedInBefore stores
 * a session, and confirmedBookings creates paid bookings. It then launches the activity with
 * ActivityScenario and drives the composition through semantic matchers. AppWork is handed to the
 * compose rule as the effect context, so coroutines started in the composition raise and lower its
 * counter as they run on a thread. settle waits on that count, which lets the retry test freeze
 * the app clock and step it forward. The After hook clears the shared push token between tests.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.SecureSession
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.VehicleInput
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Counts the composition's coroutines running on some thread at the moment (test code only). */
private class AppWork : AbstractCoroutineContextElement(Key), ThreadContextElement<Unit> {
    /**
     * The companion doubles as the context key, so a lookup of AppWork in a coroutine context
     * finds this element.
     */
    companion object Key : CoroutineContext.Key<AppWork>
    /**
     * Raised when a coroutine carrying this element resumes on a thread and lowered when it leaves
     * it, so zero means nothing is executing at that instant, though coroutines may still be
     * suspended.
     */
    val running = AtomicInteger()
    override fun updateThreadContext(context: CoroutineContext) { running.incrementAndGet() }
    /**
     * Must stay paired with updateThreadContext; an unbalanced count would keep settle waiting
     * until it times out.
     */
    override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) { running.decrementAndGet() }
}

/** Notices and push registration through MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class NoticesTest {
    /**
     * Owns the replacement server and the account setup that the helpers reach through app.server
     * and app.verifiedAccount.
     */
    private val app = AppRule()
    private val work = AppWork()
    /**
     * The rule is empty because each test launches MainActivity itself with ActivityScenario;
     * passing work here is how the counter sees the composition's coroutines.
     */
    @OptIn(ExperimentalTestApi::class) private val compose = createEmptyComposeRule(work)
    /**
     * Only this property is a JUnit rule, so app and compose take effect through it.
     */
    @get:Rule val rules = appRules(app, compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * PushRegistration.token outlives the activity, so it is reset after every test; otherwise one
     * test's token could register a device in the next.
     */
    @After fun forgetToken() { PushRegistration.token.value = null }

    /** A driver who signed in on an earlier start (the app restores the stored session). */
    private fun signedInBefore(email: String) = runBlocking {
        app.verifiedAccount(email)
        // Uses SecureSession on the application context rather than MemorySession, so the tokens
        // are in the app's persistent store before launch.
        SelvaLorApi("https://service.example", SecureSession(context)).signIn(email, "Parking-Pass-2026")
    }

    /** [count] paid one-hour bookings, an hour apart, the first in about two hours; returns their starts. */
    private fun confirmedBookings(email: String, count: Int) = runBlocking {
        // Its own session, since a refresh token the app has already rotated may not be used again.
        val api = SelvaLorApi("https://service.example", MemorySession()).apply { signIn(email, "Parking-Pass-2026") }
        // The vehicle is created once per call, and its id feeds every quote.
        val vehicle = api.createVehicle(VehicleInput("7ABC123", "CA", "sedan", "Toyota", "Prius", "Blue")).getString("id")
        // Truncates now to a multiple of 900 seconds before adding two hours. For example, epoch
        // second 1000 becomes 900, so every start falls on a quarter-hour mark.
        val first = Instant.ofEpochSecond(Instant.now().epochSecond / 900 * 900).plus(Duration.ofHours(2))
        // The index offsets each start by whole hours: with count 3 the starts are first, first+1h
        // and first+2h, and the returned list keeps that order.
        List(count) { hour ->
            val quote = api.quote("spot-valencia-left", vehicle, first.plus(Duration.ofHours(hour.toLong())), 60)
            // Fresh UUIDs as request keys mean no hold or checkout shares a key with an earlier
            // call.
            val hold = api.hold(quote.id, UUID.randomUUID().toString()).getString("id")
            api.checkout(hold, UUID.randomUUID().toString())
            // Marked paid directly on the server, without going through the app.
            app.server.markBookingPaid(hold)
            quote.startsAt
        }
    }

    /**
     * Reads server state under its lock. single throws unless exactly one account has this email.
     * The result maps each device key to its token.
     */
    private fun devices(email: String) = synchronized(app.server.lock) {
        app.server.accounts.values.single { it.email == email }.pushDevices.mapValues { it.value.getString("token") }
    }

    /** Waits until none of the app's composition coroutines (their network workers included) is running. */
    private fun settle() = compose.waitUntil(30_000) { work.running.get() == 0 }

    /**
     * Polls for up to 10 s until some node has exactly this text. Unlike settle, it ignores
     * whether work is still running.
     */
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openNotices() {
        // Matching on isSelectable picks the Account tab over any other node with the same text.
        compose.onNode(hasText("Account") and isSelectable()).performClick()
        // The Notifications entry may not be composed yet right after the tab switch, so the click
        // waits for it.
        see("Notifications")
        compose.onNode(hasText("Notifications") and hasClickAction()).performClick()
    }

    /**
     * First checks the empty state and its link to the Reservations tab, then creates bookings so
     * the feed needs more than one page.
     */
    @Test fun noticesShowTheEmptyStateThenEveryPageOfTheFeed() {
        signedInBefore("notices@example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            openNotices()
            see("You are all caught up.")
            compose.onNode(hasText("View reservations") and hasClickAction()).performClick()
            compose.onNode(hasText("Reservations") and isSelected()).assertExists()

            // Eleven is one more than the ten notices a page, so the last notice only appears once
            // the app loads a second page.
            val starts = confirmedBookings("notices@example.com", 11)
            // The feed is reopened after the bookings exist, so it now has notices to show.
            openNotices()
            see("Reservation confirmed")
            listOf("Confirmed", "booking · informational").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
            // The server sends ten notices a page; each booking's notice names its start.
            val time = DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(app.server.spots.getValue("spot-valencia-left").zone)
            // Scrolls the feed to each booking's notice in turn. performScrollToNode fails if any
            // start never appears, so all eleven must load. The formatter uses the spot's zone to
            // match its local times.
            starts.forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText("confirmed for ${time.format(it)} to", substring = true)) }
        }
    }

    @Test fun signedInDeviceWithATokenIsRegisteredForPush() {
        signedInBefore("push@example.com")
        // Set before launch, so the token is already there when the app restores the stored
        // session.
        PushRegistration.token.value = "fid:device-1"
        ActivityScenario.launch(MainActivity::class.java).use {
            // waitForIdle inside the condition lets pending composition work run between checks of
            // the server's device list.
            compose.waitUntil(10_000) { compose.waitForIdle(); devices("push@example.com").isNotEmpty() }
            // Expects exactly one device, keyed by this install's installation id and carrying the
            // token set above.
            assertEquals(mapOf(PushRegistration.installation(context) to "fid:device-1"), devices("push@example.com"))
        }
    }

    @Test fun failedRegistrationIsRetriedOnTheScheduleThenWaitsForRetry() {
        signedInBefore("retry@example.com")
        val attempts = AtomicInteger()
        val accepting = AtomicBoolean(false)
        val firstHeld = CountDownLatch(1)
        // The first attempt is held until the app clock stands still; until Retry every attempt is refused.
        app.server.pushGate = { if (attempts.incrementAndGet() == 1) firstHeld.await(30, TimeUnit.SECONDS); accepting.get() }
        PushRegistration.token.value = "fid:device-2"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MainSessionViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainSessionViewModel::class.java] }
            // Waits until the first request has arrived and is blocked.
            compose.waitUntil(30_000) { attempts.get() == 1 }
            // With auto-advance off, retry delays pass only when the test advances the clock.
            compose.mainClock.autoAdvance = false
            // The first refusal is released only after the clock is frozen, so its retry delay
            // starts under the test's control.
            firstHeld.countDown()
            settle()
            // The app clock moves only here: each retry comes exactly 2 s, 8 s and 30 s after the refusal before it.
            listOf(2_000L, 8_000L, 30_000L).forEachIndexed { index, delay ->
                compose.mainClock.advanceTimeBy(delay - 1, ignoreFrameDuration = true)
                // One millisecond short of each delay, the next attempt must not have been sent
                // yet, and the view model still reports work in progress rather than failure.
                settle()
                assertEquals(index + 1, attempts.get())
                assertTrue(vm.registrationWorking && !vm.registrationFailed)
                compose.mainClock.advanceTimeBy(1, ignoreFrameDuration = true)
                // The last millisecond sends the retry. With delays of 2000, 8000 and 30000 ms,
                // the count goes 1 to 2, 2 to 3 and 3 to 4.
                compose.waitUntil(30_000) { attempts.get() == index + 2 }
                settle()
            }
            // The fourth refusal ends the schedule; nothing more is sent until Retry.
            assertTrue(vm.registrationFailed && !vm.registrationWorking)
            // A further minute sends nothing, which shows no retry timer is left after the fourth
            // refusal.
            compose.mainClock.advanceTimeBy(60_000, ignoreFrameDuration = true)
            settle()
            assertEquals(4, attempts.get())

            // Automatic time comes back for the UI steps below, and from here the server accepts.
            compose.mainClock.autoAdvance = true
            accepting.set(true)
            openNotices()
            see("Notifications could not be enabled. Your updates are still available here.")
            compose.onNode(hasText("Retry") and hasClickAction()).performClick()
            // Retry sends a fifth request, which registers the device under this install's id.
            compose.waitUntil(10_000) { compose.waitForIdle(); devices("retry@example.com") == mapOf(PushRegistration.installation(context) to "fid:device-2") }
            assertEquals(5, attempts.get())
            // After a successful Retry, the settings page reports notifications as on.
            compose.onNode(hasText("Notification settings") and hasClickAction()).performClick()
            see("Notifications are on for this device.")
        }
    }
}

/*
 * Checks the push path under Robolectric. The messaging service stores a registration under an
 * fid: prefix, both in the shared PushRegistration.token state and in the push_registration
 * preferences. Any incoming message becomes one fixed booking-update notification on the
 * booking_updates channel. On create, the application restores only tokens that carry the prefix.
 * The token state is process-wide, so each test ends by clearing it.
 */
package com.selvalor.android

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private val app = ApplicationProvider.getApplicationContext<SelvaLorApplication>()
    private val prefs = app.getSharedPreferences("push_registration", Context.MODE_PRIVATE)

    /**
     * PushRegistration.token outlives a single test, so it is reset afterwards to keep a later
     * test from starting with a token left behind.
     */
    @After fun forgetToken() { PushRegistration.token.value = null }

    @Test fun serviceSavesTheRegistrationAndPostsABookingUpdateThatOpensTheApp() {
        val service = Robolectric.buildService(SelvaLorMessagingService::class.java).create().get()
        service.onRegistered("install-1")
        assertEquals("fid:install-1", PushRegistration.token.value)
        assertEquals("fid:install-1", prefs.getString("token", null))

        // The message carries only a sender and an id and no payload, yet a notification is still
        // posted with fixed text; single() fails if none or more than one was posted.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1").build())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("booking_updates", posted.channelId)
        assertEquals("A booking update is available. Open SelvaLor to review it.",
            posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The content intent must target MainActivity, so tapping the notification opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test fun onlyFidTokensAreRestoredAndOnlyTheCurrentOneIsUnregistered() {
        // commit() writes synchronously, so the onCreate right after it reads the new value; a
        // token without the fid: prefix leaves the state null.
        prefs.edit().putString("token", "legacy-token").commit()
        app.onCreate()
        assertNull(PushRegistration.token.value)
        prefs.edit().putString("token", "fid:new").commit()
        app.onCreate()
        assertEquals("fid:new", PushRegistration.token.value)

        val service = Robolectric.buildService(SelvaLorMessagingService::class.java).create().get()
        // onUnregistered takes the bare id: "old" becomes "fid:old", does not match the stored
        // "fid:new" and changes nothing, while "new" matches and clears both the state and the
        // preference.
        service.onUnregistered("old")
        assertEquals("fid:new", PushRegistration.token.value)
        service.onUnregistered("new")
        assertNull(PushRegistration.token.value)
        assertNull(prefs.getString("token", null))
    }
}

package com.selvalor.android

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.SecureSession
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules = appRules(app, compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun forgetToken() { PushRegistration.token.value = null }

    /** A user who signed in on an earlier start: the app restores the stored session. */
    private fun signedInBefore(email: String) = runBlocking {
        app.verifiedAccount(email)
        SelvaLorApi("https://service.example", SecureSession(context)).signIn(email, "Parking-Pass-2026")
    }

    private fun devices(email: String) = synchronized(app.server.lock) {
        app.server.accounts.values.single { it.email == email }.pushDevices.mapValues { it.value.getString("token") }
    }

    @Test fun signedInDeviceWithATokenIsRegisteredForPush() {
        signedInBefore("push@example.com")
        PushRegistration.token.value = "fid:device-1"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { devices("push@example.com").isNotEmpty() }
            assertEquals(mapOf(PushRegistration.installation(context) to "fid:device-1"), devices("push@example.com"))
        }
    }
}

/*
 * Checks that onboarding runs once. The first launch shows the intro pages, and stepping through
 * them ends on the main screen and sets has_completed_onboarding in selvalor_prefs. A second
 * launch in the same test reads that flag and opens the app directly. Each ActivityScenario is
 * closed by use before the next launch, so only one activity is running at a time.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun onboardingEndsInTheAppAndASecondStartSkipsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Find the Perfect Spot").assertExists()
            // Two Continue taps and then Get Started step through the intro pages.
            rule.onNodeWithText("Continue").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.onNodeWithText("Get Started").performClick()
            rule.onNodeWithText("Reservations").assertExists()
        }
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("selvalor_prefs", Context.MODE_PRIVATE)
        // The flag must be stored before the second launch, since that launch decides from it
        // whether to skip the intro.
        assertTrue(prefs.getBoolean("has_completed_onboarding", false))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Account").assertExists()
            rule.onNodeWithText("Find the Perfect Spot").assertDoesNotExist()
        }
    }
}

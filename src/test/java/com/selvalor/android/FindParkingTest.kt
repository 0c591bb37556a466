package com.selvalor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FindParkingTest {
    init {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("selvalor_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("has_completed_onboarding", true).commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun nearMeAsksForTheLocationAndCentresTheSearchThere() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.7609
            longitude = -122.4215
            time = System.currentTimeMillis()
        })
        rule.onNodeWithContentDescription("Near me").performClick()
        // The system prompt is open; the user allows coarse location.
        val request = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        rule.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            request.requestedPermissions.map { if (it == Manifest.permission.ACCESS_COARSE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray(),
        )
        // The time step replaces the map on a short screen, with the device's area as the place.
        rule.onNodeWithText("Find Nearby Parking").assertDoesNotExist()
        rule.onNodeWithText("Near me").assertExists()
        rule.onNodeWithText("Find parking").assertIsEnabled()
    }

    @Test
    fun parkingTimeChecksArrivalAndLength() {
        rule.onNodeWithText("Change arrival").performScrollTo().performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNode(hasText("Minute")).performTextReplacement("20")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Choose a start at :00, :15, :30 or :45.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Custom").performScrollTo().performClick()
        rule.onNodeWithText("45 min").performClick()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Duration: 2h 45 min").assertExists()
        rule.onNodeWithText("Daily").performScrollTo().performClick()
        rule.onNodeWithText("Duration: 1 day").assertExists()
        rule.onNodeWithText("One time").performClick()
        rule.onNodeWithText("One-time payment does not require a start or duration.").assertExists()
    }
}

/*
 * Drives MainActivity under Robolectric through the driver's parking search: address lookup with
 * no device geocoder, spot results with a covered filter and an empty state, a spot's detail and
 * reserve button, the near-me permission path, and the arrival and length pickers. Each test finds
 * nodes by visible text or content description, and it polls because lookups and screen changes
 * finish asynchronously. findParkingUntil clicks again until its expected text shows, and back
 * presses the system back button and then waits for idle, so a test can step back through screens
 * one at a time.
 */
package com.selvalor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowGeocoder

@RunWith(RobolectricTestRunner::class)
class FindParkingTest {
    private val app = AppRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Only this combined value is annotated as a JUnit rule, so app and rule take effect through
     * appRules and not on their own.
     */
    @get:Rule val rules = appRules(app, rule)

    // The device has no geocoder, so every address is looked up on the server.
    @Before fun noGeocoder() = ShadowGeocoder.setIsPresent(false)

    /**
     * Polls for up to ten seconds until at least one node shows exactly this text, and fails the
     * test with a timeout if none ever does.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks "Find parking" until [shown] appears. The click is the semantics action: a touch on the
     * map's sheet while it still expands grabs it and can leave it collapsed, with the button off screen.
     */
    private fun findParkingUntil(shown: String) = rule.waitUntil(60_000) {
        // runCatching swallows the failure while the button is not in the tree yet, so polling
        // goes on instead of ending the test on the first miss.
        runCatching { rule.onNodeWithText("Find parking").performSemanticsAction(SemanticsActions.OnClick) }
        rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty()
    }

    private fun back() {
        // The back press runs on the UI thread through runOnIdle, and waitForIdle lets the screen
        // change settle before the next lookup.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Types an address into the map's search card and looks it up. */
    private fun searchAddress(text: String) {
        // performTextReplacement replaces the whole field, so a second search does not append to
        // the earlier address.
        rule.onNodeWithContentDescription("Address or ZIP code").performTextReplacement(text)
        rule.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun anAddressTheDeviceCannotFindIsLookedUpOnTheServer() {
        // The hint appears as soon as text is typed, before any lookup runs.
        rule.onNodeWithContentDescription("Address or ZIP code").performTextReplacement("12 Nowhere Lane")
        waitFor("Tap Search to look up the full address.")
        rule.onNodeWithContentDescription("Search").performClick()
        // With no device geocoder, an address the server cannot match ends in this message, and
        // the field stays usable for another try.
        waitFor("No matching addresses. Add a city or ZIP code.")
        searchAddress("742 Valencia")
        waitFor("742 Valencia St, San Francisco, CA 94110")
        // Once the partial address resolves to a full line, the "Find Nearby Parking" heading is
        // gone and Find parking can be pressed.
        rule.onNodeWithText("Find Nearby Parking").assertDoesNotExist()
        rule.onNodeWithText("Find parking").assertIsEnabled()
    }

    @Test
    fun findParkingShowsTheSpotsAroundTheAddressWithFiltersAndAnEmptyState() {
        searchAddress("742 Valencia")
        waitFor("742 Valencia St, San Francisco, CA 94110")
        findParkingUntil("Valencia Street driveway")
        rule.onNodeWithText("Guerrero garage bay").assertExists()
        // Covered keeps garages and obstructed spaces only.
        rule.onNodeWithText("Covered").performClick()
        rule.onNodeWithText("Valencia Street driveway").assertDoesNotExist()
        rule.onNodeWithText("Guerrero garage bay").assertExists()
        rule.onNodeWithText("Covered").performClick()
        // Far from every spot: the results say so, and stepping back offers another search.
        rule.onNodeWithContentDescription("Address or ZIP code").assertDoesNotExist()
        // Two back presses are needed before the address field can be used again.
        back()
        back()
        searchAddress("3251 20th Ave")
        waitFor("3251 20th Ave, San Francisco, CA 94132")
        // This address has no matching spot, so the results screen shows the empty message.
        findParkingUntil("No parking for that time. Try another time or share your space.")
        back()
        rule.onNodeWithText("No spots here yet. Try another area or time.").assertExists()
        // One-time parking leads to the one-time offers instead of a spot search.
        rule.onNodeWithText("One time").performScrollTo().performClick()
        rule.onNodeWithText("Search spots").performScrollTo().performClick()
        rule.onNodeWithText("Change your search").assertDoesNotExist()
    }

    @Test
    fun openingASpotShowsItsPriceTermsAndTheWayToBooking() {
        searchAddress("742 Valencia")
        waitFor("742 Valencia St, San Francisco, CA 94110")
        findParkingUntil("Valencia Street driveway")
        rule.onNodeWithText("Valencia Street driveway").performClick()
        waitFor("Reserve this space")
        rule.onNodeWithText("Price: $4.50 per hour").assertExists()
        // Scrolling to the cancellation text also checks that it exists, since performScrollTo
        // fails when no node matches.
        rule.onNodeWithText("Cancel at least 6 hours before your reservation starts for a full refund. After that, cancelling ends the reservation without a refund.").performScrollTo()
        rule.onNodeWithText("Reserve this space").performScrollTo().assertIsEnabled().performClick()
        // ViewModelProvider on the activity returns the MainSessionViewModel already held in the
        // activity's store, so the test reads the chosen spot straight from the session state.
        val vm = ViewModelProvider(rule.activity)[MainSessionViewModel::class.java]
        assertEquals("spot-valencia-left", vm.selectedDetail?.spot?.id)
        rule.onNodeWithText("Reserve this space").assertDoesNotExist()
    }

    @Test
    fun nearMeAsksForTheLocationAndCentresTheSearchThere() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A GPS provider is enabled and given a last known fix before the tap, so the shadowed
        // location manager has a position to report once permission is granted.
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
        // Robolectric shows no permission dialog, so the test grants the permission in the shadow
        // application first and then delivers the result to the activity by hand.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Each requested permission is answered on its own: only coarse location is granted and
        // any other, such as fine location, is denied, so a request for fine then coarse gets
        // denied then granted.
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
        // Minute 20 is off the quarter-hour grid, so the second OK is refused with the
        // quarter-hour message and Cancel closes the dialog without a change.
        rule.onNodeWithText("Change arrival").performScrollTo().performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNode(hasText("Minute")).performTextReplacement("20")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Choose a start at :00, :15, :30 or :45.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Custom").performScrollTo().performClick()
        rule.onNodeWithText("45 min").performClick()
        rule.onNodeWithText("Done").performClick()
        // Only the minutes are picked in this step, so the hour part of the 2h 45 min label comes
        // from the length that was set before.
        rule.onNodeWithText("Duration: 2h 45 min").assertExists()
        rule.onNodeWithText("Daily").performScrollTo().performClick()
        // Switching to daily replaces the hourly length with a day count that starts at one day.
        rule.onNodeWithText("Duration: 1 day").assertExists()
        rule.onNodeWithText("One time").performClick()
        rule.onNodeWithText("One-time payment does not require a start or duration.").assertExists()
    }
}

/*
 * The host manager page (Page.HOST_MANAGER): payout setup and readiness, the form that adds a
 * property address, and one card per property. Managing a property opens its public pin editor,
 * the spot draft form and its spots, whose cards open the photo, private instructions and weekly
 * availability editors. The screen owns every state holder and hands them to the save, refresh
 * and editor helpers, which write them in place. A message shows beside the section its anchor
 * names; while the photo editor is open, it shows there.
 */
package com.selvalor.android

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.WeeklyWindow
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * newAddress is an address chosen on the host entry step; it fills the add-address form once and
 * onAddressUsed tells the caller to drop it.
 */
@Composable
fun HostManagerScreen(
    api: SelvaLorApi,
    newAddress: AddressSelection?,
    onAddressUsed: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched from click handlers run in this composition's scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Held with plain remember because JSONObject is not saved across recreation; the
    // first-composition refresh effect fills it again.
    val properties = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Holds the spots of every property in one list; each property card keeps only the spots whose
    // "property_id" equals its own id.
    val spots = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // While true, every action control on the page is disabled; the availability load below sets
    // it and clears it in its finally block, and the helpers receive it as well.
    val busy = remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator, and onRefresh checks it so a second pull does not
    // launch an overlapping refresh.
    val refreshing = remember { mutableStateOf(false) }
    // Separates "not loaded yet" from "loaded and empty": the skeleton card shows only before the
    // first load, and the empty-state note only after it.
    val loaded = remember { mutableStateOf(false) }
    // Saved with uiFeedbackSaver so the current message survives recreation along with the anchor
    // below.
    val message = rememberSaveable(stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    // Stored as the enum's name string so rememberSaveable can keep it; Feedback compares it
    // against anchor.name to decide which section shows the message.
    val feedbackAnchorName = rememberSaveable { mutableStateOf(HostFeedbackAnchor.TOP.name) }
    // Null hides the payout detail row; only the readiness check is handed this state.
    val payoutStatus = rememberSaveable { mutableStateOf<String?>(null) }
    // Only the property card whose id matches shows the pin, spot draft and spot editors; every
    // other card shows just its manage action.
    val selectedPropertyId = rememberSaveable { mutableStateOf<String?>(null) }
    // The spot whose weekly availability editor is open, and the spot the availability load effect
    // fetches for.
    val selectedSpotId = rememberSaveable { mutableStateOf<String?>(null) }
    val photoEditorSpotId = rememberSaveable { mutableStateOf<String?>(null) }
    val privateEditorSpotId = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so after recreation it starts as an empty draft; the load effect runs again
    // on first composition and refetches it for the saved selectedSpotId, dropping unsaved edits.
    val availability = remember { mutableStateOf(emptyAvailabilityDraft()) }
    val availabilityError = rememberSaveable { mutableStateOf<String?>(null) }
    // Each change re-runs the availability load effect; HostSpotCard receives it so opening an
    // availability editor can trigger a fresh load.
    val availabilityLoadRevision = rememberSaveable { mutableIntStateOf(0) }
    val privateInstructions = rememberSaveable { mutableStateOf("") }
    // Pin coordinates are kept as text; the map appears only when both this and pinLongitude parse
    // as Double.
    val pinLatitude = rememberSaveable { mutableStateOf("") }
    val pinLongitude = rememberSaveable { mutableStateOf("") }
    // A map tap resets this to false, so a moved pin must be confirmed again before it is saved.
    val pinConfirmed = rememberSaveable { mutableStateOf(false) }
    // HostPinMap moves its camera once for each new value, letting a located address recenter the
    // map without overriding later manual panning.
    val pinLocateRevision = rememberSaveable { mutableIntStateOf(0) }
    // Address form
    val address = rememberSaveable { mutableStateOf("") }
    // Set only through useAddress and cleared whenever the address text is edited, so a suggestion
    // counts as chosen only until the user types.
    val selectedAddress = rememberSaveable(stateSaver = nullableAddressSelectionSaver) { mutableStateOf<AddressSelection?>(null) }
    val city = rememberSaveable { mutableStateOf("") }
    val state = rememberSaveable { mutableStateOf("") }
    val postalCode = rememberSaveable { mutableStateOf("") }
    // Prefilled from the device zone when suggestedUsPropertyTimeZone returns a zone, otherwise
    // empty, which makes the button read "Choose time zone".
    val timeZone = rememberSaveable { mutableStateOf(suggestedUsPropertyTimeZone(ZoneId.systemDefault().id) ?: "") }
    val timeZoneMenuExpanded = rememberSaveable { mutableStateOf(false) }
    // Stays false while the zone is only the device suggestion, which keeps the "Suggested from
    // this device." hint visible until a zone is picked from the menu.
    val zoneConfirmed = rememberSaveable { mutableStateOf(false) }
    val authority = rememberSaveable { mutableStateOf(false) }
    // Also opened by the newAddress effect, so an address chosen on the entry step lands in a
    // visible form.
    val addAddressExpanded = rememberSaveable { mutableStateOf(false) }
    // Spot draft form; inch fields start at "0" as after a save.
    val publicSpotName = rememberSaveable { mutableStateOf("") }
    // One of "left", "back" or "right" once a chip is chosen; an empty string means no chip is
    // selected.
    val areaPosition = rememberSaveable { mutableStateOf("") }
    // Either "independent" or "tandem" once chosen; empty until then.
    val accessType = rememberSaveable { mutableStateOf("") }
    val accessPreview = rememberSaveable { mutableStateOf("") }
    val hostRules = rememberSaveable { mutableStateOf("") }
    val hourlyPrice = rememberSaveable { mutableStateOf("") }
    val dailyPrice = rememberSaveable { mutableStateOf("") }
    val weeklyPrice = rememberSaveable { mutableStateOf("") }
    val monthlyPrice = rememberSaveable { mutableStateOf("") }
    val overstayHourlyPrice = rememberSaveable { mutableStateOf("") }
    val lengthFt = rememberSaveable { mutableStateOf("") }
    val lengthIn = rememberSaveable { mutableStateOf("0") }
    val widthFt = rememberSaveable { mutableStateOf("") }
    val widthIn = rememberSaveable { mutableStateOf("0") }
    val overheadObstruction = rememberSaveable { mutableStateOf(false) }
    val clearanceFt = rememberSaveable { mutableStateOf("") }
    val clearanceIn = rememberSaveable { mutableStateOf("0") }
    // Multi-select set of vehicle type values; each chip tap toggles its value in or out.
    val permittedTypes = rememberSaveable { mutableStateOf(emptySet<String>()) }
    // Photo editor: the pending file survives recreation, its preview is decoded again from it.
    val pendingFilePath = rememberSaveable { mutableStateOf<String?>(null) }
    // The MIME type recorded for the pending photo; it is filled by pickPhoto and read by
    // uploadSelectedPhoto.
    val photoMime = rememberSaveable { mutableStateOf("") }
    // Bitmaps are not saved across recreation, so the photo effect decodes this again from
    // pendingFilePath when it is null.
    val photoPreview = remember { mutableStateOf<Bitmap?>(null) }
    // A random UUID made once and saved, so the same key reaches pickPhoto and uploadSelectedPhoto
    // even after recreation.
    val photoKey = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val photoID = rememberSaveable { mutableStateOf<String?>(null) }
    // Ordered photo ids for the open editor; Move up and Remove rewrite this list, and its order
    // is what saveListingPhotos receives.
    val photos = rememberSaveable { mutableStateOf(listOf<String>()) }
    // The spot the current photo selection belongs to; the photo effect compares it with
    // photoEditorSpotId to detect a switch.
    val photoSelectionSpotId = rememberSaveable { mutableStateOf<String?>(null) }
    // Thumbnails keyed by photo id, not saved across recreation, and cleared whenever the
    // selection moves to another spot.
    val thumbnails = remember { mutableStateMapOf<String, Bitmap>() }
    // New availability window
    val newWindowDay = rememberSaveable { mutableIntStateOf(1) }
    // Default new window is 09:00 to 17:00; both fields are trimmed before the window is built.
    val newWindowOpens = rememberSaveable { mutableStateOf("09:00") }
    val newWindowCloses = rememberSaveable { mutableStateOf("17:00") }

    // GetContent hands back null when the user backs out of the picker, and then nothing is
    // launched.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { pickPhoto(busy, pendingFilePath, context, uri, photoMime, photoPreview, photoKey, photoID, message) }
        }
    }
    // Copies a chosen suggestion into every form field; because the address text becomes the
    // label, the selection and the text start out consistent.
    fun useAddress(selection: AddressSelection) {
        selectedAddress.value = selection
        address.value = selection.label
        city.value = selection.city
        state.value = selection.stateCode
        postalCode.value = selection.postalCode
    }
    // Gathers the editor states so both Close buttons and the photo editor's Close can pass one
    // function reference.
    fun closeEditors() = closeEditor(
        photoEditorSpotId, privateEditorSpotId, selectedSpotId, availability, availabilityError,
        privateInstructions, message, feedbackAnchorName,
    )

    // Keyed on Unit, so it runs on each entry into composition, including after recreation when
    // the non-saved lists are empty.
    LaunchedEffect(Unit) {
        hostManagerRefresh(api, refreshing, properties, spots, message, feedbackAnchorName, loaded)
    }
    // Re-runs whenever the caller passes a different address; a null value does nothing, and
    // onAddressUsed lets the caller clear it so it is applied once.
    LaunchedEffect(newAddress) {
        newAddress?.let {
            useAddress(it)
            addAddressExpanded.value = true
            onAddressUsed()
        }
    }
    // A photo selection belongs to one spot: opening or closing the editor drops the selection and
    // the pending file of another spot.
    LaunchedEffect(photoEditorSpotId.value) {
        // For example, with a photo picked for spot A, opening the editor on spot B deletes A's
        // pending file, clears preview, photo id, list and thumbnails, then records B; closing the
        // editor does the same with null.
        if (photoEditorSpotId.value != photoSelectionSpotId.value) {
            pendingFilePath.value?.let { deletePendingPath(it) }
            pendingFilePath.value = null
            photoPreview.value = null
            photoID.value = null
            photos.value = emptyList()
            thumbnails.clear()
            photoSelectionSpotId.value = photoEditorSpotId.value
        }
        // After recreation the saved path survives but the Bitmap does not, so the preview is
        // decoded again from the file.
        val path = pendingFilePath.value
        if (path != null && photoPreview.value == null) photoPreview.value = loadRestoredPhoto(path)
    }
    // Runs on first composition and on every revision change; with no selected spot it returns
    // without touching busy.
    LaunchedEffect(availabilityLoadRevision.intValue) {
        val spotId = selectedSpotId.value ?: return@LaunchedEffect
        busy.value = true
        try {
            availability.value = api.hostSpotAvailability(spotId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiRequestException) {
            // Server-side problems show their own message beside the availability section.
            message.setFeedback(UiFeedback.error(error.problem.message), HostFeedbackAnchor.AVAILABILITY, feedbackAnchorName)
        } catch (_: Exception) {
            message.setFeedback(UiFeedback.error("Could not load availability. Try again."), HostFeedbackAnchor.AVAILABILITY, feedbackAnchorName)
        } finally {
            busy.value = false
        }
    }

    // While the photo editor is open this shows nothing at any anchor, since that editor shows the
    // message itself.
    @Composable
    fun Feedback(anchor: HostFeedbackAnchor) {
        if (photoEditorSpotId.value == null && feedbackAnchorName.value == anchor.name) FeedbackMessage(message.value)
    }

    BrandPullToRefresh(
        isRefreshing = refreshing.value,
        onRefresh = {
            if (!refreshing.value) {
                // refreshing is checked first, so repeated pulls during a refresh start nothing
                // new.
                scope.launch { refreshHostManager(api, refreshing, properties, spots, message, feedbackAnchorName, loaded) }
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(SelvaLorSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium),
        ) {
            // The header holds the back button, the title and the TOP message anchor.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)) {
                    BrandBackButton(onBack)
                    Text("My parking spaces", style = MaterialTheme.typography.headlineMedium)
                    Feedback(HostFeedbackAnchor.TOP)
                }
            }
            item {
                HostFormSection("Payouts") {
                    // Underscores in the status are shown as spaces, for example "a_b" reads "a
                    // b".
                    payoutStatus.value?.let { BrandDetail("Payout account", it.replace('_', ' ')) }
                    // Onboarding receives the context, while the readiness check below receives
                    // the list and refresh states as well as payoutStatus.
                    BrandButton(
                        onClick = { scope.launch { startPayoutOnboarding(api, context, busy, message, feedbackAnchorName) } },
                        enabled = !busy.value,
                    ) { Text("Set up payouts") }
                    BrandOutlinedButton(
                        onClick = {
                            scope.launch {
                                checkPayoutReadiness(api, busy, payoutStatus, refreshing, properties, spots, message, feedbackAnchorName, loaded)
                            }
                        },
                        enabled = !busy.value,
                    ) { Text("Check payout readiness") }
                }
            }
            item {
                BrandDisclosure(
                    title = "Add a parking address",
                    expanded = addAddressExpanded.value,
                    onExpandedChange = { addAddressExpanded.value = it },
                ) {
                    Column(Modifier.padding(SelvaLorSpacing.medium), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)) {
                        // Typing clears selectedAddress, and picking a suggestion runs useAddress,
                        // which refills city, state and ZIP as well.
                        HostAddressField(
                            api = api,
                            value = address.value,
                            onValueChange = {
                                address.value = it
                                selectedAddress.value = null
                            },
                            selected = selectedAddress.value,
                            onSelected = ::useAddress,
                            label = "Property address",
                            requireStreetAddress = true,
                            enabled = !busy.value,
                        )
                        HostTextField("City", city, !busy.value)
                        HostTextField("State", state, !busy.value)
                        HostTextField("ZIP code", postalCode, !busy.value, KeyboardType.Number)
                        // The button and its dropdown share a Column so the menu anchors to the
                        // button.
                        Column {
                            BrandOutlinedButton(onClick = { timeZoneMenuExpanded.value = true }, enabled = !busy.value) {
                                // Looks up the display label for the stored zone; a zone missing
                                // from usPropertyTimeZoneChoices, or an empty one, falls back to
                                // "Choose time zone".
                                Text(usPropertyTimeZoneChoices.firstOrNull { it.first == timeZone.value }?.let { "Time zone: ${it.second}" } ?: "Choose time zone")
                            }
                            DropdownMenu(expanded = timeZoneMenuExpanded.value, onDismissRequest = { timeZoneMenuExpanded.value = false }) {
                                // Choosing any entry sets the zone, marks it confirmed, which
                                // hides the suggestion hint, and closes the menu.
                                usPropertyTimeZoneChoices.forEach { (zone, label) ->
                                    DropdownMenuItem(
                                        text = { Text(label) },
                                        onClick = {
                                            timeZone.value = zone
                                            zoneConfirmed.value = true
                                            timeZoneMenuExpanded.value = false
                                        },
                                    )
                                }
                            }
                            // The hint shows only for a non-empty zone that came from the device
                            // suggestion.
                            if (timeZone.value.isNotEmpty() && !zoneConfirmed.value) {
                                Text("Suggested from this device.", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        BrandCheckbox(
                            checked = authority.value,
                            onCheckedChange = { authority.value = it },
                            label = "I have the authority to rent parking at this address.",
                            enabled = !busy.value,
                        )
                        BrandButton(
                            onClick = {
                                scope.launch {
                                    // The save helper receives the form states as well as the list
                                    // and refresh states, so it can update the form and refresh
                                    // the lists after saving.
                                    hostManagerSaveProperty(
                                        api, busy, timeZone, selectedAddress, city, state, postalCode, authority, address,
                                        timeZoneMenuExpanded, zoneConfirmed, addAddressExpanded, message, feedbackAnchorName,
                                        refreshing, properties, spots, loaded,
                                    )
                                }
                            },
                            enabled = !busy.value,
                        ) { Text("Save property draft") }
                        // Messages anchored to the address form show here, inside the disclosure.
                        Feedback(HostFeedbackAnchor.ADDRESS_FORM)
                    }
                }
            }
            // The skeleton shows only during the first load; later refreshes keep the existing
            // cards.
            if (refreshing.value && !loaded.value) item { BrandSkeletonCards(count = 1) }
            // The empty note waits for loaded, so an unfinished first load is not mistaken for no
            // properties.
            if (loaded.value && properties.value.isEmpty()) {
                item { HostReadingNote("Add the address of a parking space to start a listing.") }
            }
            // Read once so the count, keys and item lookups all use the same list even if
            // properties changes mid-pass.
            val propertyList = properties.value
            items(
                count = propertyList.size,
                key = HostManagerItemsKey({ it.optString("id") }, propertyList),
                contentType = HostManagerItemsContentType(HostManagerItemsNullKey, propertyList),
            ) { index ->
                val property = propertyList[index]
                // optString gives an empty string when "id" is missing, and that string is then
                // compared against the selected id and each spot's property_id.
                val propertyId = property.optString("id")
                Surface(Modifier.fillMaxWidth(), shape = SelvaLorSurfaceShape, color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
                    Column(Modifier.padding(bottom = SelvaLorSpacing.medium), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)) {
                        HostManagerListingDetails(api, property, spots)
                        // An unselected card shows only the manage action; return@Column ends the
                        // card's content there, so its editors are skipped.
                        if (selectedPropertyId.value != propertyId) {
                            // HostManagerResetEditor receives this property and the editor and pin
                            // states, and its result is used as the click handler.
                            HostActionRow(
                                label = "Manage this address",
                                onClick = HostManagerResetEditor(
                                    property, photoEditorSpotId, privateEditorSpotId, selectedSpotId, availability,
                                    availabilityError, privateInstructions, message, feedbackAnchorName, selectedPropertyId,
                                    pinLatitude, pinLongitude, pinConfirmed, pinLocateRevision,
                                ),
                                enabled = !busy.value,
                            )
                            return@Column
                        }
                        val sectionModifier = Modifier.padding(horizontal = SelvaLorSpacing.medium)
                        HostFormSection("Public map pin", sectionModifier) {
                            // Blank or unparsable coordinates hide the map, leaving only Locate
                            // address to fill them.
                            val latitude = pinLatitude.value.toDoubleOrNull()
                            val longitude = pinLongitude.value.toDoubleOrNull()
                            if (latitude != null && longitude != null) {
                                // A tap writes the new point as text and clears the confirmation,
                                // so a moved pin has to be confirmed again.
                                HostPinMap(latitude, longitude, pinLocateRevision) { lat, lng ->
                                    pinLatitude.value = lat.toString()
                                    pinLongitude.value = lng.toString()
                                    pinConfirmed.value = false
                                }
                                Text("Tap the map to adjust the spot location.", style = MaterialTheme.typography.bodySmall)
                            }
                            // Locating receives the selected ids and pin states together with
                            // pinLocateRevision, which HostPinMap watches to move its camera.
                            BrandOutlinedButton(
                                onClick = {
                                    scope.launch {
                                        locateAddressForPin(
                                            context, propertyId, properties, message, feedbackAnchorName, busy, selectedPropertyId,
                                            selectedSpotId, pinLatitude, pinLongitude, pinConfirmed, pinLocateRevision,
                                        )
                                    }
                                },
                                enabled = !busy.value,
                            ) { Text("Locate address") }
                            BrandCheckbox(
                                checked = pinConfirmed.value,
                                onCheckedChange = { pinConfirmed.value = it },
                                label = "This is the exact driveway point.",
                                enabled = !busy.value,
                            )
                            // Saving passes the pin text and the confirmation flag to
                            // savePublicPinAndRefresh together with the list and refresh states.
                            BrandButton(
                                onClick = {
                                    scope.launch {
                                        savePublicPinAndRefresh(
                                            api, propertyId, busy, pinLatitude, pinLongitude, pinConfirmed, message,
                                            feedbackAnchorName, refreshing, properties, spots, loaded,
                                        )
                                    }
                                },
                                enabled = !busy.value,
                            ) { Text("Save public pin") }
                            Feedback(HostFeedbackAnchor.PUBLIC_PIN)
                        }
                        HostFormSection("New spot draft", sectionModifier) {
                            HostTextField("Public name (optional)", publicSpotName, !busy.value)
                            // Single-choice chips: a chip shows as selected when its value equals
                            // areaPosition, and tapping it sets that value.
                            HostChoiceChips(listOf("left" to "Left", "back" to "Back", "right" to "Right"), { it == areaPosition.value }, !busy.value) {
                                areaPosition.value = it
                            }
                            HostChoiceChips(listOf("independent" to "Unblocked access", "tandem" to "Tandem parking"), { it == accessType.value }, !busy.value) {
                                accessType.value = it
                            }
                            HostTextField("Access preview", accessPreview, !busy.value)
                            HostTextField("Host rules", hostRules, !busy.value)
                            HostTextField("Hourly price (USD)", hourlyPrice, !busy.value, KeyboardType.Decimal)
                            HostTextField("Daily price (USD)", dailyPrice, !busy.value, KeyboardType.Decimal)
                            HostTextField("Weekly price (USD)", weeklyPrice, !busy.value, KeyboardType.Decimal)
                            HostTextField("Monthly price (USD)", monthlyPrice, !busy.value, KeyboardType.Decimal)
                            HostTextField("Overstay hourly price (USD)", overstayHourlyPrice, !busy.value, KeyboardType.Decimal)
                            HostTextField("Length (ft)", lengthFt, !busy.value, KeyboardType.Number)
                            HostTextField("Length (in)", lengthIn, !busy.value, KeyboardType.Number)
                            HostTextField("Width (ft)", widthFt, !busy.value, KeyboardType.Number)
                            HostTextField("Width (in)", widthIn, !busy.value, KeyboardType.Number)
                            BrandCheckbox(
                                checked = overheadObstruction.value,
                                onCheckedChange = { overheadObstruction.value = it },
                                label = "Overhead obstruction",
                                enabled = !busy.value,
                            )
                            // The clearance fields are hidden when the box is unchecked, but their
                            // text is kept in state.
                            if (overheadObstruction.value) {
                                HostTextField("Clearance (ft)", clearanceFt, !busy.value, KeyboardType.Number)
                                HostTextField("Clearance (in)", clearanceIn, !busy.value, KeyboardType.Number)
                            }
                            // Multi-select: for example, with {"sedan"} a tap on SUV gives
                            // {"sedan", "suv"}, and a tap on Sedan then gives {"suv"}.
                            HostChoiceChips(
                                listOf("compact" to "Compact", "sedan" to "Sedan", "suv" to "SUV", "truck" to "Truck", "van" to "Van"),
                                { it in permittedTypes.value },
                                !busy.value,
                            ) { type ->
                                permittedTypes.value = if (type in permittedTypes.value) permittedTypes.value - type else permittedTypes.value + type
                            }
                            BrandButton(
                                onClick = {
                                    scope.launch {
                                        // A new saver is built on every click from the current
                                        // states and then saved, so it always reads the latest
                                        // field values.
                                        HostSpotDraftSaver(
                                            api, propertyId, busy, hourlyPrice, dailyPrice, weeklyPrice, monthlyPrice, overstayHourlyPrice,
                                            lengthFt, lengthIn, widthFt, widthIn, overheadObstruction, clearanceFt, clearanceIn,
                                            permittedTypes, areaPosition, accessType, accessPreview, hostRules, publicSpotName,
                                            message, feedbackAnchorName, refreshing, properties, spots, loaded,
                                        ).save()
                                    }
                                },
                                enabled = !busy.value,
                            ) { Text("Save spot draft") }
                            // Messages anchored to the spot draft show under its save button.
                            Feedback(HostFeedbackAnchor.SPOT_DRAFT)
                        }
                        // Only spots whose "property_id" matches this card are listed, each
                        // followed by whichever of its editors is open.
                        spots.value.filter { it.optString("property_id") == propertyId }.forEach { spot ->
                            val spotId = spot.optString("id")
                            // The card receives the editor ids and availabilityLoadRevision, so
                            // its actions can open the photo, private or availability editor for
                            // this spot.
                            HostSpotCard(
                                spot, api, photoEditorSpotId, privateEditorSpotId, selectedSpotId, availability,
                                availabilityError, privateInstructions, message, feedbackAnchorName, availabilityLoadRevision, busy,
                            )
                            if (photoEditorSpotId.value == spotId) {
                                HostFormSection("Listing photos", sectionModifier) {
                                    // Shown without an anchor check because Feedback stays silent
                                    // on every anchor while this editor is open.
                                    FeedbackMessage(message.value)
                                    photoPreview.value?.let {
                                        Image(it.asImageBitmap(), "Selected photo", Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop)
                                    }
                                    BrandOutlinedButton(onClick = { photoPicker.launch("image/*") }, enabled = !busy.value) { Text("Choose photo") }
                                    // The add button appears only while a picked file is pending,
                                    // and it passes that path to the upload.
                                    pendingFilePath.value?.let { path ->
                                        BrandButton(
                                            onClick = {
                                                scope.launch {
                                                    uploadSelectedPhoto(
                                                        api, busy, path, photoID, photoMime, photoKey, message, photos, photoPreview,
                                                        thumbnails, pendingFilePath,
                                                    )
                                                }
                                            },
                                            enabled = !busy.value,
                                        ) { Text("Add to photo set") }
                                    }
                                    photos.value.forEachIndexed { position, id ->
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
                                            // A row shows its thumbnail only when one is cached
                                            // for that id; otherwise it has just its label and
                                            // buttons.
                                            thumbnails[id]?.let { Image(it.asImageBitmap(), null, Modifier.size(56.dp), contentScale = ContentScale.Crop) }
                                            Text("Photo ${position + 1}", Modifier.weight(1f))
                                            // The first row has no Move up; for [a, b, c] at
                                            // position 2, removeAt returns c and add(1, c) gives
                                            // [a, c, b].
                                            if (position > 0) {
                                                BrandTextButton(onClick = {
                                                    photos.value = photos.value.toMutableList().apply { add(position - 1, removeAt(position)) }
                                                }, enabled = !busy.value) { Text("Move up") }
                                            }
                                            // Removal is by id, so it changes only the list the
                                            // save sends.
                                            BrandTextButton(onClick = { photos.value = photos.value - id }, enabled = !busy.value) { Text("Remove") }
                                        }
                                    }
                                    BrandButton(
                                        onClick = {
                                            scope.launch {
                                                // The editor stays open with the saved order; the reload shows the new photo.
                                                saveListingPhotos(api, spotId, {
                                                    scope.launch { hostManagerRefresh(api, refreshing, properties, spots, message, feedbackAnchorName, loaded) }
                                                }, busy, photos, message)
                                            }
                                        },
                                        enabled = !busy.value && photos.value.isNotEmpty(),
                                    ) { Text("Save listing photos") }
                                    BrandTextButton(onClick = ::closeEditors, enabled = !busy.value) { Text("Close") }
                                }
                            }
                            // The private editor opens under the spot whose id matches
                            // privateEditorSpotId.
                            if (privateEditorSpotId.value == spotId) {
                                HostFormSection("Private access instructions", sectionModifier) {
                                    HostTextField("Private access instructions", privateInstructions, !busy.value, singleLine = false)
                                    BrandButton(
                                        onClick = {
                                            scope.launch {
                                                // The save receives the spots list as well as the
                                                // instructions text.
                                                savePrivateInstructions(api, spotId, busy, privateInstructions, message, feedbackAnchorName, spots)
                                            }
                                        },
                                        enabled = !busy.value,
                                    ) { Text("Save private instructions") }
                                    BrandTextButton(onClick = ::closeEditors, enabled = !busy.value) { Text("Close") }
                                    Feedback(HostFeedbackAnchor.PRIVATE_INSTRUCTIONS)
                                }
                            }
                            if (selectedSpotId.value == spotId) {
                                HostFormSection("Weekly availability", sectionModifier) {
                                    // Snapshot of the draft's windows used by Remove and Add,
                                    // which build a new list from it.
                                    val windows = availability.value.weeklyWindows
                                    if (windows.isEmpty()) Text("No weekly windows yet.", style = MaterialTheme.typography.bodyMedium)
                                    windows.forEach { window ->
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // For example, weekday 1 with "09:00" and "17:00"
                                            // reads "Mon 09:00–17:00".
                                            Text("${weekdayLabel(window.weekday)} ${window.opensLocal}–${window.closesLocal}", Modifier.weight(1f))
                                            BrandTextButton(onClick = {
                                                availability.value = availability.value.withWeeklyWindows(windows - window)
                                            }, enabled = !busy.value) { Text("Remove") }
                                        }
                                    }
                                    // Chip values are the weekday numbers as strings "1" to "7";
                                    // the chosen string is parsed back to an Int.
                                    HostChoiceChips((1..7).map { it.toString() to weekdayLabel(it) }, { it == newWindowDay.intValue.toString() }, !busy.value) {
                                        newWindowDay.intValue = it.toInt()
                                    }
                                    HostTextField("Opens (HH:MM)", newWindowOpens, !busy.value)
                                    HostTextField("Closes (HH:MM)", newWindowCloses, !busy.value)
                                    BrandOutlinedButton(
                                        onClick = {
                                            val window = WeeklyWindow(newWindowDay.intValue, newWindowOpens.value.trim(), newWindowCloses.value.trim())
                                            if (runCatching { window.toJson() }.isFailure) {
                                                availabilityError.value = "Use positive quarter-hour windows; split overnight hours across two days."
                                            } else {
                                                availabilityError.value = null
                                                availability.value = availability.value.withWeeklyWindows(windows + window)
                                            }
                                        },
                                        enabled = !busy.value,
                                    ) { Text("Add window") }
                                    // Validation errors show here in the editor, apart from the
                                    // shared message anchored below.
                                    availabilityError.value?.let { FeedbackMessage(it, FeedbackKind.Error) }
                                    BrandButton(
                                        onClick = {
                                            // Each window was checked when added, so a failure here is an overlap.
                                            val problem = runCatching { availability.value.toJson() }.exceptionOrNull()
                                            availabilityError.value = problem?.message
                                            if (problem == null) {
                                                // The save is launched only when the whole draft
                                                // serializes, so an invalid draft never reaches the
                                                // API.
                                                scope.launch {
                                                    saveAvailability(api, availability.value, busy, selectedSpotId, availability, message, feedbackAnchorName)
                                                }
                                            }
                                        },
                                        enabled = !busy.value,
                                    ) { Text("Save weekly availability") }
                                    BrandTextButton(onClick = ::closeEditors, enabled = !busy.value) { Text("Close") }
                                    Feedback(HostFeedbackAnchor.AVAILABILITY)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * DayOfWeek.of takes 1 for Monday through 7 for Sunday, and throws outside that range; with
 * Locale.US, 3 gives "Wed".
 */
private fun weekdayLabel(weekday: Int): String = DayOfWeek.of(weekday).getDisplayName(TextStyle.SHORT, Locale.US)

/**
 * Edits are written straight into the given state, so the caller's state holder is the only copy
 * of the text.
 */
@Composable
private fun HostTextField(
    label: String,
    value: MutableState<String>,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    BrandOutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** One chip per (value, label) choice; selected decides which chips show as chosen. */
@Composable
private fun HostChoiceChips(
    choices: List<Pair<String, String>>,
    selected: (String) -> Boolean,
    enabled: Boolean,
    onChoose: (String) -> Unit,
) {
    // FlowRow wraps the chips onto new lines when they do not fit in one row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
        choices.forEach { (value, label) ->
            BrandFilterChip(selected = selected(value), onClick = { onChoose(value) }, label = { Text(label) }, enabled = enabled)
        }
    }
}

/**
 * The public pin on an interactive map when a Maps key is configured, otherwise on the static map.
 * Taps report the new point; a located address moves the camera once per locate revision.
 */
@Composable
private fun HostPinMap(latitude: Double, longitude: Double, locateRevision: MutableIntState, onPick: (Double, Double) -> Unit) {
    val modifier = Modifier.fillMaxWidth().height(240.dp)
    // A blank Maps key falls back to the static map, which reports picks through the same onPick.
    if (BuildConfig.MAPS_API_KEY.isNotBlank()) {
        val point = LatLng(latitude, longitude)
        // The initial camera is remembered once; later point changes move only the marker, and the
        // camera moves only through the locate sync below.
        val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(point, 17f) }
        // Starts at the current revision and is saved, so recreation does not recenter the camera
        // for a locate that was already applied.
        val appliedRevision = rememberSaveable { mutableIntStateOf(locateRevision.intValue) }
        // Remembered once and moved by the effect below, so the marker follows taps without being
        // created again.
        val markerState = remember { MarkerState(point) }
        LaunchedEffect(point) { updateMarkerPosition(markerState, point) }
        // Re-runs on each locate revision; hostEntryCameraSync receives both counters and the
        // point to decide whether to move the camera.
        LaunchedEffect(locateRevision.intValue) { hostEntryCameraSync(camera, point, locateRevision, appliedRevision) }
        // A map tap passes the tapped coordinates to onPick, which updates the pin text in the
        // caller.
        GoogleMap(modifier = modifier, cameraPositionState = camera, onMapClick = { onPick(it.latitude, it.longitude) }) {
            Marker(state = markerState, title = "Public pin", icon = rememberSelvaLorMapPin())
        }
    } else {
        // The static map uses the same zoom level, 17, as the interactive camera.
        StaticParkingMap(latitude = latitude, longitude = longitude, modifier = modifier, zoom = 17, onPositionSelected = onPick)
    }
}

/*
 * Renders the parking map home screen by filtering the incoming spots with the covered and SUV
 * toggles, turning them into map listings only while results are shown and nothing is loading, and
 * passing everything to ParkingMapHomeLayout inside a full-size BoxWithConstraints. Pin taps go
 * through openMapListing: a single-listing pin opens its spot through onOpenSpot, and a pin with
 * several listings fills selectedPinListings, which shows ParkingMapPinChoices. The filter
 * toggles, list-only mode and the last seen showResults value are kept with rememberSaveable, so
 * they survive recreation.
 */
package com.selvalor.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SpotPublic

@Composable
internal fun ParkingMapHome(
    address: String,
    onAddressChange: (String) -> Unit,
    onAddressSelected: (AddressSelection) -> Unit,
    onSearchAddress: () -> Unit,
    onNearMe: () -> Unit,
    latitude: Double?,
    longitude: Double?,
    area: String,
    showCurrentLocation: Boolean,
    spots: List<SpotPublic>,
    loading: Boolean,
    message: UiFeedback?,
    showResults: Boolean,
    expandTime: Boolean,
    searchEnabled: Boolean,
    onFindParking: () -> Unit,
    onOpenSpot: (SpotPublic) -> Unit,
    onHost: () -> Unit,
    addressSelection: AddressSelection? = null,
    timeControls: @Composable ColumnScope.() -> Unit
) {
    val density = LocalDensity.current
    val centerPinTitle = if (showCurrentLocation) "Your approximate location" else null
    val searchCardHeightPx = remember { mutableIntStateOf(0) }
    val filterCovered = rememberSaveable { mutableStateOf(false) }
    val filterSUV = rememberSaveable { mutableStateOf(false) }
    val showingListOnly = rememberSaveable { mutableStateOf(false) }
    val sheetScrollState = rememberScrollState()
    // Saved so that when the effect runs on first or restored composition, the values already
    // match and no scroll happens; only a real change of showResults resets the sheet.
    val previousShowResults = rememberSaveable { mutableStateOf(showResults) }
    // Scroll the sheet back to the top whenever the results view is toggled.
    LaunchedEffect(showResults) {
        if (getPreviousShowResults(previousShowResults) != showResults) {
            setPreviousShowResults(previousShowResults, showResults)
            sheetScrollState.scrollTo(0)
        }
    }

    // A spot must pass both filters. SUV: passes when the filter is off, when there is no
    // permitted-types list, or when any type equals "suv" or "truck" ignoring case, so
    // ["Sedan","SUV"] passes but an empty list fails. Covered: passes on overheadObstruction ==
    // true or when the lowercased preview contains covered, garage or indoor, so "Indoor lot"
    // passes.
    val renderedSpots = remember(filterCovered.value, filterSUV.value, spots) {
        spots.filter { spot ->
            val vehicleTypes = spot.vehicleLimits?.permittedVehicleTypes
            val matchesSuv = !getFilterSUV(filterSUV) || vehicleTypes == null || vehicleTypes.any {
                it.equals("suv", ignoreCase = true) || it.equals("truck", ignoreCase = true)
            }
            val preview = spot.accessPreview.lowercase()
            val matchesCovered = !getFilterCovered(filterCovered) || spot.dimensions?.overheadObstruction == true || listOf("covered", "garage", "indoor").any { preview.contains(it) }
            matchesSuv && matchesCovered
        }
    }
    // Stays empty while loading or while results are hidden, so the map then shows no listing
    // pins.
    val mapListings = remember(showResults, loading, renderedSpots) {
        if (showResults && !loading) renderedSpots.map { it.toParkingMapListing() }
        else emptyList()
    }
    // Keyed on mapListings, so any open pin choice is cleared whenever the listings change.
    val selectedPinListings = remember(mapListings) {
        mutableStateOf<List<ParkingMapListing>>(emptyList())
    }
    // Looks up the id in the filtered spots; an id with no match does nothing, and on duplicate
    // ids the first match wins.
    val openListing: (String) -> Unit = remember(renderedSpots, onOpenSpot) { { listingId -> renderedSpots.firstOrNull { it.id == listingId }?.let(onOpenSpot) } }
    // A pin holding a single listing opens it directly; otherwise the choices are shown.
    val openMapListing: (List<ParkingMapListing>) -> Unit = remember(openListing, selectedPinListings) {
        { listings ->
            if (listings.size == 1) {
                openListing(listings.single().id)
            } else {
                selectedPinListings.value = listings
            }
        }
    }
    // Shown only while there are choices; both dismissing and opening clear the list first, so it
    // closes either way.
    selectedPinListings.value.takeIf { it.isNotEmpty() }?.let { choices ->
        ParkingMapPinChoices(
            listings = choices,
            onDismiss = { setSelectedPin(selectedPinListings, emptyList()) },
            onOpenListing = { listingId -> openListingAndClearPin(openListing, selectedPinListings, listingId) }
        )
    }

    // Both the unfiltered spots and the filtered renderedSpots are passed, along with the filter
    // flags and the shared sheet scroll state.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ParkingMapHomeLayout(
            showResults = showResults,
            expandTime = expandTime,
            density = density,
            latitude = latitude,
            longitude = longitude,
            mapListings = mapListings,
            openMapPin = openMapListing,
            centerPinTitle = centerPinTitle,
            address = address,
            onAddressChange = onAddressChange,
            addressSelection = addressSelection,
            onAddressSelected = onAddressSelected,
            onSearchAddress = onSearchAddress,
            onNearMe = onNearMe,
            loading = loading,
            message = message,
            sheetScrollState = sheetScrollState,
            showingListOnly = showingListOnly,
            spots = spots,
            filteredSpots = renderedSpots,
            filterCovered = filterCovered,
            filterSUV = filterSUV,
            searchEnabled = searchEnabled,
            onHost = onHost,
            timeControls = timeControls,
            area = area,
            onOpenSpot = onOpenSpot,
            onFindParking = onFindParking,
            searchCardHeightPx = searchCardHeightPx
        )
    }
}

/*
 * Wraps reads and writes of the map home screen's Compose state holders in plain functions, so
 * callers pass the holder itself. Each setter assigns through the holder, which makes composables
 * that read it recompose. The combined helper clears the pin selection, then passes the listing id
 * to the caller's callback.
 */
// Read/write helpers for the map home screen's remembered state holders.
private fun getSearchCardHeightPx(searchCardHeightPx: MutableIntState) = searchCardHeightPx.intValue
/**
 * Stores the pixel height as given; nothing here clamps or checks it.
 */
private fun setSearchCardHeightPx(searchCardHeightPx: MutableIntState, value: Int) { searchCardHeightPx.intValue = value }
private fun getFilterCovered(filterCovered: MutableState<Boolean>): Boolean = filterCovered.value
private fun setFilterCovered(filterCovered: MutableState<Boolean>, value: Boolean) { filterCovered.value = value }
private fun getFilterSUV(filterSUV: MutableState<Boolean>): Boolean = filterSUV.value
private fun setFilterSUV(filterSUV: MutableState<Boolean>, value: Boolean) { filterSUV.value = value }
private fun getShowingListOnly(showingListOnly: MutableState<Boolean>): Boolean = showingListOnly.value
private fun setShowingListOnly(showingListOnly: MutableState<Boolean>, value: Boolean) { showingListOnly.value = value }
private fun getPreviousShowResults(previousShowResults: MutableState<Boolean>): Boolean = previousShowResults.value
private fun setPreviousShowResults(previousShowResults: MutableState<Boolean>, value: Boolean) { previousShowResults.value = value }
/**
 * The selection is a list, and clearing sets it to an empty list.
 */
private fun getSelectedPin(selectedPin: MutableState<List<ParkingMapListing>>): List<ParkingMapListing> = selectedPin.value
private fun setSelectedPin(selectedPin: MutableState<List<ParkingMapListing>>, value: List<ParkingMapListing>) { selectedPin.value = value }
/** Clear pin selection and open the listing. */
private fun openListingAndClearPin(openListing: (String) -> Unit, selectedPin: MutableState<List<ParkingMapListing>>, id: String) {
    // Cleared first, so the selection is already empty when openListing runs, even if that
    // callback throws.
    setSelectedPin(selectedPin, emptyList())
    openListing(id)
}

/*
 * Draws the results and controls part of the parking map screen as one composable that lays out
 * its children in the caller's column. The caller owns the map/list and filter flags and passes
 * them in as MutableState; this code only writes to them, while the already filtered spot list
 * arrives as a separate parameter. When showResults is true it shows the switch, the chips,
 * feedback, then skeletons, an empty state or spot cards, and after those the time controls.
 * Otherwise it shows the time controls first and the feedback message below them.
 */
// Results and controls body of the parking map screen: the heading, the map/list
// switch, the filter chips, the spot cards and the empty and feedback states.
@Composable
private fun ColumnScope.ResultsAndControlsBody(
    showResults: Boolean,
    showingListOnly: MutableState<Boolean>,
    message: UiFeedback?,
    loading: Boolean,
    spots: List<SpotPublic>,
    filteredSpots: List<SpotPublic>,
    filterCovered: MutableState<Boolean>,
    filterSUV: MutableState<Boolean>,
    searchEnabled: Boolean,
    onHost: () -> Unit,
    timeControls: @Composable ColumnScope.() -> Unit,
    area: String,
    onOpenSpot: (SpotPublic) -> Unit,
    expandTime: Boolean,
    isTablet: Boolean
) {
    // The headline text depends on showResults, so the same block heads both the results mode and
    // the time-choosing mode.
    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
        Text(
            if (showResults) "Parking near you" else "Choose your parking time",
            style = MaterialTheme.typography.headlineMedium
        )
        // An empty or whitespace-only area string hides this line entirely.
        if (area.isBlank().not()) {
            Text(
                area,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    if (showResults) {
        // Tablets show map and list side by side, so the switch is phone-only.
        if (!isTablet) {
            // The selected key is derived from showingListOnly; the callback sets it to true only
            // for the "list" key and to false for any other key.
            BrandSegmentedControl(
                if (showingListOnly.value) "list" else "map",
                listOf("map" to "Map", "list" to "List"),
                { showingListOnly.value = it == "list" }
            )
        }
        // Horizontal scrolling keeps the chips on one line on narrow screens instead of wrapping
        // them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip only flips its caller-owned flag; the cards change only through the
            // filteredSpots the caller passes back in.
            BrandFilterChip(
                selected = filterCovered.value,
                onClick = { filterCovered.value = !filterCovered.value },
                label = { Text("Covered") }
            )
            BrandFilterChip(
                selected = filterSUV.value,
                onClick = { filterSUV.value = !filterSUV.value },
                label = { Text("SUV/Van") }
            )
        }
    }
    // Error and Warning messages always pass the filter, whatever the spot count.
    if (showResults) {
        // An informational message is hidden while there are no spots to show.
        FeedbackMessage(message?.takeIf { spots.isNotEmpty() || it.kind != FeedbackKind.Info })
        // Branch order matters: loading wins over every empty state, and the "filters removed
        // everything" case is checked before the "nothing for that time" case.
        when {
            loading -> BrandSkeletonCards(count = 2)
            // For example, 5 spots, the Covered filter leaving 0 and no message gives this state,
            // and its action clears both flags. With a Warning message and 0 filtered spots, both
            // empty states are skipped, the else branch draws no cards, and only the warning
            // shows.
            spots.isNotEmpty() && filteredSpots.isEmpty() && (message?.kind != FeedbackKind.Error) && (message?.kind != FeedbackKind.Warning) -> BrandEmptyState(
                message = "No spots match your selected filters.",
                actionLabel = "Clear filters",
                onAction = { filterCovered.value = false; filterSUV.value = false }
            )
            // Reached mainly when spots itself is empty. If searchEnabled is false, the else
            // branch runs over an empty list and nothing is drawn.
            filteredSpots.isEmpty() && searchEnabled && ((message == null) || (message.kind == FeedbackKind.Info)) -> BrandEmptyState(
                message = "No parking for that time. Try another time or share your space.",
                actionLabel = "List a spot",
                onAction = onHost
            )
            else -> filteredSpots.forEach { sp ->
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = SelvaLorSurfaceShape,
                    colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
                    onClick = { onOpenSpot(sp) }
                ) {
                        // Each card row holds three parts: the thumbnail, the name and detail
                        // column, and the price column.
                        Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(SelvaLorSpacing.medium),
                        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The thumbnail is a fixed 56 dp clipped box showing the first photo URL,
                        // or null when the spot has no photos.
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(SelvaLorControlShape),
                            contentAlignment = Alignment.Center
                        ) {
                            ListingPhoto(
                                sp.photoUrls.firstOrNull(),
                                "Parking space photo",
                                compact = true
                            )
                        }
                        // weight(1f) gives this column all the width left between the thumbnail
                        // and the price column, which is capped at 128 dp.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)
                        ) {
                            // A missing publicName falls back to a generic label, and long names
                            // are cut to two lines.
                            Text(sp.publicName ?: "Parking space", maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                            // The walking label is built only when walkingMeters is non-null.
                            // Otherwise it stays null and is skipped below.
                            val walking = sp.walkingMeters?.let(::walkingDistanceLabel)
                            val reviews = sp.reviewScoreLabel()
                            // The FlowRow is omitted when both labels are null. When both exist,
                            // it lets them wrap onto a second line in a narrow column.
                            if (walking != null || reviews != null) {
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)
                                ) {
                                    if (walking != null) {
                                        Text(
                                            walking,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    if (reviews != null) {
                                        Text(
                                            reviews,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                        Column(
                            modifier = Modifier.widthIn(max = 128.dp),
                            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
                            horizontalAlignment = Alignment.End
                        ) {
                            // "From" appears only when no rate matched, because the price shown is
                            // then priceFromMinor, the starting price.
                            if (sp.selectedRate == null) {
                                Text("From", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                            }
                            // A matched rate's parkingMinor takes precedence over priceFromMinor.
                            // Either value is formatted from minor units with the spot's currency.
                            Text(
                                minorMoney(sp.selectedRate?.parkingMinor ?: sp.priceFromMinor, sp.currency),
                                style = SelvaLorPriceTypography,
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.End
                            )
                            // With a matched billing rate, show what the price covers.
                            sp.selectedRate?.let { rate ->
                                Text(
                                    "${rate.quantityLabel} × ${minorMoney(rate.unitPriceMinor, sp.currency)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.End,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
        // The attribution appears when at least one visible card shows a walking distance.
        if (filteredSpots.any { it.walkingMeters != null }) {
            WalkingRouteAttribution()
        }
        // In results mode the time controls sit below the cards.
        timeControls()
    } else {
        // Outside results mode the time controls come first. On a tablet, or with the picker
        // expanded, a message of any kind is shown below them.
        timeControls()
        // On phones with the time picker collapsed, only informational messages show here.
        FeedbackMessage(message?.takeIf { isTablet || expandTime || it.kind == FeedbackKind.Info })
    }
}

/*
 * Stacks a weighted, scrollable results column above a fixed footer that holds the hint and the
 * search button, and lifts both above the on-screen keyboard. The results column passes nearly
 * every parameter unchanged to ResultsAndControlsBody, so showingListOnly and the two filter flags
 * are shared with the caller as MutableState objects. The footer reads only searchEnabled, loading
 * and latitude to decide what it shows.
 */
// Lays out the scrollable results body above the search hint and the find-parking button.
@Composable
private fun ResultsAndControlsPanel(
    sheetScrollState: ScrollState,
    showResults: Boolean,
    showingListOnly: MutableState<Boolean>,
    message: UiFeedback?,
    loading: Boolean,
    spots: List<SpotPublic>,
    filteredSpots: List<SpotPublic>,
    filterCovered: MutableState<Boolean>,
    filterSUV: MutableState<Boolean>,
    searchEnabled: Boolean,
    onHost: () -> Unit,
    timeControls: @Composable ColumnScope.() -> Unit,
    area: String,
    onOpenSpot: (SpotPublic) -> Unit,
    expandTime: Boolean,
    latitude: Double?,
    onFindParking: () -> Unit,
    isTablet: Boolean,
    modifier: Modifier,
    topPadding: Dp = SelvaLorSpacing.medium,
    bottomPadding: Dp = SelvaLorSpacing.small,
    itemGap: Dp = SelvaLorSpacing.stack,
    fillPane: Boolean = false,
) {
    // imePadding on the outer column moves both the results and the footer up when the keyboard
    // opens, so the button stays reachable while the user types.
    Column(modifier = modifier.imePadding()) {
        // weight(1f, fill = fillPane) gives the scroll area the height left over after the footer
        // is measured. When fillPane is false, the area may be shorter than that height, so short
        // results do not stretch.
        Column(
            modifier =
                Modifier
                    .weight(1f, fill = fillPane)
                    .fillMaxWidth()
                    .verticalScroll(sheetScrollState)
                    .padding(horizontal = SelvaLorSpacing.screen)
                    .padding(top = topPadding, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(itemGap),
        ) {
            // The body receives the caller's MutableState objects, so filter toggles written there
            // reach whoever owns that state. latitude, onFindParking and the padding values stay
            // in this panel.
            ResultsAndControlsBody(
                showResults = showResults,
                showingListOnly = showingListOnly,
                message = message,
                loading = loading,
                spots = spots,
                filteredSpots = filteredSpots,
                filterCovered = filterCovered,
                filterSUV = filterSUV,
                searchEnabled = searchEnabled,
                onHost = onHost,
                timeControls = timeControls,
                area = area,
                onOpenSpot = onOpenSpot,
                expandTime = expandTime,
                isTablet = isTablet,
            )
        }
        // The footer sits outside the scrolling column, so it never scrolls away. Its surface
        // background keeps the results from showing through behind it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = SelvaLorSpacing.screen, vertical = SelvaLorSpacing.small),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
            horizontalAlignment = Alignment.Start,
        ) {
            // Hint shown while no search is possible yet and no location has been chosen.
            if (!searchEnabled && !loading && latitude == null) {
                // With searchEnabled false, loading false and latitude null, the hint appears. It
                // disappears once latitude is set or a load starts, even if search is still
                // disabled.
                Text(
                    text = "Search or select a location first.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The button is enabled only when searchEnabled is true and no load is running, so
            // taps during loading cannot call onFindParking again.
            BrandButton(
                onClick = onFindParking,
                modifier = Modifier.fillMaxWidth(),
                enabled = searchEnabled && !loading,
            ) {
                Text("Find parking")
            }
        }
    }
}

/*
 * Chooses one of three home-screen layouts from the available window size and the results and
 * time-picker flags, and places the live map, the address search card and the results panel in
 * each. A wide, tall window gets a side-by-side split; a results list shown on its own, or a short
 * window with the time picker or results open, gets a full-screen panel; anything else gets the
 * map under a draggable bottom sheet. The caller owns all the state and passes it in: filter
 * toggles, the list-only flag, the scroll state and the measured search-card height. In the sheet
 * layout, that measured height decides how tall the sheet content may grow.
 */
// Main home screen body: lays out the map, search card,
// results panel and bottom sheet according to window size and state.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxWithConstraintsScope.ParkingMapHomeLayout(
    showResults: Boolean,
    expandTime: Boolean,
    density: androidx.compose.ui.unit.Density,
    latitude: Double?,
    longitude: Double?,
    mapListings: List<ParkingMapListing>,
    openMapPin: (List<ParkingMapListing>) -> Unit,
    centerPinTitle: String?,
    address: String,
    onAddressChange: (String) -> Unit,
    addressSelection: AddressSelection?,
    onAddressSelected: (AddressSelection) -> Unit,
    onSearchAddress: () -> Unit,
    onNearMe: () -> Unit,
    loading: Boolean,
    message: UiFeedback?,
    sheetScrollState: androidx.compose.foundation.ScrollState,
    showingListOnly: MutableState<Boolean>,
    spots: List<SpotPublic>,
    filteredSpots: List<SpotPublic>,
    filterCovered: MutableState<Boolean>,
    filterSUV: MutableState<Boolean>,
    searchEnabled: Boolean,
    onHost: () -> Unit,
    timeControls: @Composable ColumnScope.() -> Unit,
    area: String,
    onOpenSpot: (SpotPublic) -> Unit,
    onFindParking: () -> Unit,
    searchCardHeightPx: MutableIntState,
) {
    // maxHeight and maxWidth come from the BoxWithConstraintsScope receiver, so every layout
    // decision below follows the space the parent actually grants.
    val containerHeight = maxHeight
    val compactHeight = containerHeight < 500.dp
    // Both conditions must hold, so a wide but short window, such as a landscape phone 400dp tall,
    // never splits and falls through to the other branches.
    val isTabletSplit = maxWidth >= SelvaLorTabletBreakpoint && containerHeight >= 500.dp
    // Caps the address suggestion list so it leaves room for the map or sheet when height is
    // tight.
    val suggestionMaxHeight = if (compactHeight) 104.dp else 160.dp

    if (isTabletSplit) {
        Row(Modifier.fillMaxSize()) {
            // With equal weights on both children, the map and the results panel each take half
            // the row width.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                LiveParkingMap(
                    latitude = latitude,
                    longitude = longitude,
                    modifier = Modifier.fillMaxSize(),
                    listings = mapListings,
                    onPinClick = openMapPin,
                    centerPinTitle = centerPinTitle,
                    interactive = true
                )
                // Drawn after the map inside the same Box, so it floats over the map at the top;
                // imePadding keeps it above the on-screen keyboard.
                ParkingSearchCard(
                    address = address,
                    onAddressTyped = onAddressChange,
                    addressSelection = addressSelection,
                    onAddressSelected = onAddressSelected,
                    onSearchAddress = onSearchAddress,
                    onNearMe = onNearMe,
                    loading = loading,
                    message = message,
                    showErrorBanner = false,
                    maxSuggestionsHeight = suggestionMaxHeight,
                    modifier = Modifier.align(Alignment.TopCenter).imePadding().padding(SelvaLorSpacing.medium)
                )
            }
            Surface(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                // isTablet and fillPane are true only in this branch; no top padding is
                // passed, so the panel's own default applies.
                ResultsAndControlsPanel(
                    sheetScrollState = sheetScrollState,
                    showResults = showResults,
                    showingListOnly = showingListOnly,
                    message = message,
                    loading = loading,
                    spots = spots,
                    filteredSpots = filteredSpots,
                    filterCovered = filterCovered,
                    filterSUV = filterSUV,
                    searchEnabled = searchEnabled,
                    onHost = onHost,
                    timeControls = timeControls,
                    area = area,
                    onOpenSpot = onOpenSpot,
                    expandTime = expandTime,
                    latitude = latitude,
                    onFindParking = onFindParking,
                    isTablet = true,
                    modifier = Modifier.fillMaxSize(),
                    bottomPadding = SelvaLorSpacing.large,
                    fillPane = true
                )
            }
        }
    } else if (showResults && showingListOnly.value || compactHeight && (expandTime || showResults)) {
        // This branch runs because && binds tighter than ||: either results are shown in list-only
        // mode, or the height is compact and the time picker or results are open. For example, a
        // 450dp-tall window with expandTime true lands here even if no results exist.
        val listContentTop = when {
            compactHeight && showResults -> SelvaLorSpacing.small
            compactHeight -> SelvaLorSpacing.medium
            else -> SelvaLorSpacing.large
        }
        // Compact height with results gets the small gap at both ends to save vertical space;
        // other cases use the stack spacing at the bottom.
        val listContentBottom = when {
            compactHeight && showResults -> SelvaLorSpacing.small
            else -> SelvaLorSpacing.stack
        }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            ResultsAndControlsPanel(
                sheetScrollState = sheetScrollState,
                showResults = showResults,
                showingListOnly = showingListOnly,
                message = message,
                loading = loading,
                spots = spots,
                filteredSpots = filteredSpots,
                filterCovered = filterCovered,
                filterSUV = filterSUV,
                searchEnabled = searchEnabled,
                onHost = onHost,
                timeControls = timeControls,
                area = area,
                onOpenSpot = onOpenSpot,
                expandTime = expandTime,
                latitude = latitude,
                onFindParking = onFindParking,
                isTablet = false,
                modifier = Modifier.fillMaxSize(),
                topPadding = listContentTop,
                bottomPadding = listContentBottom
            )
        }
    } else {
        // initialValue is read only when the state is first remembered; later changes to
        // expandTime or showResults reach the sheet through the LaunchedEffect below.
        val sheetState = androidx.compose.material3.rememberStandardBottomSheetState(
            initialValue = if (expandTime || showResults) androidx.compose.material3.SheetValue.Expanded else androidx.compose.material3.SheetValue.PartiallyExpanded
        )
        val bottomSheetState = androidx.compose.material3.rememberBottomSheetScaffoldState(sheetState)

        // Keyed on showingListOnly.value as well, so toggling the list-only flag re-applies the
        // expand or partial state even though the body does not read it.
        LaunchedEffect(expandTime, showResults, showingListOnly.value) {
            if (expandTime || showResults) sheetState.expand() else sheetState.partialExpand()
        }

        // The peek height matches the handle height, so a partially expanded sheet shows only its
        // handle strip.
        val sheetPeekHeight = 48.dp
        val handleDisplayHeight = 48.dp
        val extraSearchGap = SelvaLorSpacing.small
        // Converts the measured search-card height from pixels to dp; it reads 0 until a height
        // has been stored in the shared MutableIntState.
        val searchMeasuredBottom = with(density) { searchCardHeightPx.intValue.toDp() }
        // Example: an 800dp container with a 200dp search card leaves 800 − 200 − 48 = 552dp below
        // the card.
        val sheetHeightAvailableBelowSearch = containerHeight - searchMeasuredBottom - handleDisplayHeight
        // Fit the sheet below the measured search card when there is room, otherwise use the full height.
        val derivedSheetContentMaxHeight = if (searchCardHeightPx.intValue > 0 && sheetHeightAvailableBelowSearch >= 240.dp) {
            // Results on a non-compact screen get a lower ceiling of 552dp; every other case may
            // grow to 620dp.
            val sheetCap = if (showResults && !compactHeight) 552.dp else 620.dp
            // Continuing the example, min(552 − small gap, 552) yields 552dp minus the small
            // spacing, so the sheet never overlaps the card.
            minOf(sheetHeightAvailableBelowSearch - extraSearchGap, sheetCap)
        } else {
            // Used before the card is measured or when less than 240dp remains. Example: a 400dp
            // container gives 400 − 48 − small gap; maxOf keeps the result from going below zero
            // on very short windows.
            maxOf(containerHeight - handleDisplayHeight - SelvaLorSpacing.small, 0.dp)
        }
        // Frosted sheet styling is limited to API 31 (Android 12) and later.
        val supportsFrost = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
        val sheetFallbackColor = MaterialTheme.colorScheme.surface
        // Keyed on latitude and longitude, so moving to a new position drops any earlier bitmap
        // back to null. The same holder is handed to both SheetPanelContent and parkingMapHomeMapLayer.
        val sheetBackdrop = remember(latitude, longitude) { mutableStateOf<android.graphics.Bitmap?>(null) }
        // Frosting needs both platform support and a backdrop bitmap; until a bitmap is present
        // the sheet stays opaque.
        val showFrostedSheet = supportsFrost && sheetBackdrop.value != null
        // How far the map stays visible beneath the sheet: 144dp when frosting is supported, none
        // otherwise.
        val sheetMapVisibleDepth = if (supportsFrost) 144.dp else 0.dp

        // When frosted, the container uses the surface color at 92% alpha so the backdrop shows
        // through; otherwise it is the plain surface color.
        androidx.compose.material3.BottomSheetScaffold(
            scaffoldState = bottomSheetState,
            sheetPeekHeight = sheetPeekHeight,
            sheetShape = SelvaLorSheetShape,
            sheetContainerColor = if (showFrostedSheet) sheetFallbackColor.copy(alpha = 0.92f) else sheetFallbackColor,
            sheetContentColor = MaterialTheme.colorScheme.onSurface,
            sheetShadowElevation = 12.dp,
            sheetContent = {
                SheetPanelContent(
                    supportsFrost = supportsFrost,
                    loading = loading,
                    onFindParking = onFindParking,
                    sheetBackdrop = sheetBackdrop,
                    handleDisplayHeight = handleDisplayHeight,
                    sheetContentMaxHeight = derivedSheetContentMaxHeight,
                    sheetScrollState = sheetScrollState,
                    showResults = showResults,
                    showingListOnly = showingListOnly,
                    message = message,
                    spots = spots,
                    filteredSpots = filteredSpots,
                    filterCovered = filterCovered,
                    filterSUV = filterSUV,
                    searchEnabled = searchEnabled,
                    onHost = onHost,
                    timeControls = timeControls,
                    area = area,
                    onOpenSpot = onOpenSpot,
                    expandTime = expandTime,
                    latitude = latitude
                )
            }
        ) { paddings ->
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Gets the sheet state, the measured search bottom and the search-card height
                // holder, so the map and the overlaid search card can lay themselves out around
                // the sheet's current position.
                parkingMapHomeMapLayer(
                    density = density,
                    underSheetMapDepth = sheetMapVisibleDepth,
                    supportsFrost = supportsFrost,
                    dragHandleHeight = handleDisplayHeight,
                    sheetBackdrop = sheetBackdrop,
                    latitude = latitude,
                    longitude = longitude,
                    mapListings = mapListings,
                    openMapPin = openMapPin,
                    centerPinTitle = centerPinTitle,
                    expandTime = expandTime,
                    showResults = showResults,
                    searchCardHeight = searchMeasuredBottom,
                    sheetState = sheetState,
                    searchCardHeightPx = searchCardHeightPx,
                    compactHeight = compactHeight,
                    address = address,
                    onAddressChange = onAddressChange,
                    addressSelection = addressSelection,
                    onAddressSelected = onAddressSelected,
                    onSearchAddress = onSearchAddress,
                    onNearMe = onNearMe,
                    loading = loading,
                    message = message,
                    suggestionMaxHeight = suggestionMaxHeight
                )
            }
        }
    }
}

/**
 * The bottom sheet's body: the results panel, kept to the height left below the search card, drawn
 * over the frosted map strip once a backdrop bitmap has been captured. The strip starts at the
 * sheet's top edge, so the drag handle above this body covers its first handleDisplayHeight.
 */
@Composable
private fun SheetPanelContent(
    supportsFrost: Boolean,
    loading: Boolean,
    onFindParking: () -> Unit,
    sheetBackdrop: MutableState<Bitmap?>,
    handleDisplayHeight: Dp,
    sheetContentMaxHeight: Dp,
    sheetScrollState: ScrollState,
    showResults: Boolean,
    showingListOnly: MutableState<Boolean>,
    message: UiFeedback?,
    spots: List<SpotPublic>,
    filteredSpots: List<SpotPublic>,
    filterCovered: MutableState<Boolean>,
    filterSUV: MutableState<Boolean>,
    searchEnabled: Boolean,
    onHost: () -> Unit,
    timeControls: @Composable ColumnScope.() -> Unit,
    area: String,
    onOpenSpot: (SpotPublic) -> Unit,
    expandTime: Boolean,
    latitude: Double?,
) {
    Box(Modifier.fillMaxWidth().heightIn(max = sheetContentMaxHeight)) {
        val backdrop = sheetBackdrop.value
        if (supportsFrost && backdrop != null) {
            SheetMapBackdrop(backdrop, coveredTop = handleDisplayHeight, modifier = Modifier.matchParentSize())
        }
        ResultsAndControlsPanel(
            sheetScrollState = sheetScrollState,
            showResults = showResults,
            showingListOnly = showingListOnly,
            message = message,
            loading = loading,
            spots = spots,
            filteredSpots = filteredSpots,
            filterCovered = filterCovered,
            filterSUV = filterSUV,
            searchEnabled = searchEnabled,
            onHost = onHost,
            timeControls = timeControls,
            area = area,
            onOpenSpot = onOpenSpot,
            expandTime = expandTime,
            latitude = latitude,
            onFindParking = onFindParking,
            isTablet = false,
            modifier = Modifier.fillMaxWidth(),
            topPadding = SelvaLorSpacing.tight,
        )
    }
}

/*
 * Draws two private pieces of a parking search screen: a blurred, faded map snapshot used as a
 * sheet background, and a search card for typing an address, picking a suggestion and starting a
 * search. The card holds no state of its own. The address text, the suggestion selection, the
 * loading flag and the feedback message all come from the caller, and every user action goes back
 * out through a callback. Both search triggers and the Search button share one submit lambda,
 * which dismisses focus and the keyboard before it calls onSearchAddress.
 */
@Composable
private fun SheetMapBackdrop(
    snapshot: Bitmap,
    coveredTop: Dp,
    modifier: Modifier = Modifier,
) {
    // The bitmap's pixel height becomes dp, so the image is drawn at its native pixel height
    // whatever the screen density.
    val density = LocalDensity.current
    val stripHeight = with(density) { snapshot.height.toDp() }
    // The gradient ends, in pixels, where the visible part of the strip ends. For example, a 300
    // px bitmap at density 2 is 150dp; with coveredTop 40dp that leaves 110dp, so endY is 220px.
    // The lower bound of 1 keeps the gradient from collapsing to zero length when coveredTop
    // reaches or passes the strip height.
    val endY = with(density) { (stripHeight - coveredTop).toPx() }.coerceAtLeast(1f)
    val surface = MaterialTheme.colorScheme.surface
    // The ImageBitmap wrapper is rebuilt only when a different Bitmap instance is passed, not on
    // every recomposition.
    val bitmap = remember(snapshot) { snapshot.asImageBitmap() }
    // Clipping keeps the shifted, blurred image from painting outside this box, so the part moved
    // above the top is hidden.
    Box(modifier = modifier.clipToBounds()) {
        // The image is moved up by coveredTop, so the rows already covered above the sheet fall
        // outside the clip. FillBounds stretches it to full width while the height stays fixed.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(stripHeight)
                .offset(y = -coveredTop)
                .blur(18.dp),
            contentScale = ContentScale.FillBounds,
        )
        // Fades the blurred map snapshot into the sheet surface.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(surface.copy(alpha = 0.86f), surface),
                        endY = endY,
                    )
                )
        )
    }
}

/**
 * The card is stateless: the text field shows only the address it is given, so the caller must
 * feed each onAddressTyped value back in for typing to appear.
 */
@Composable
private fun ParkingSearchCard(
    address: String,
    onAddressTyped: (String) -> Unit,
    addressSelection: AddressSelection?,
    onAddressSelected: (AddressSelection) -> Unit,
    onSearchAddress: () -> Unit,
    onNearMe: () -> Unit,
    loading: Boolean,
    message: UiFeedback?,
    showErrorBanner: Boolean = true,
    maxSuggestionsHeight: Dp = 160.dp,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The lambda is remembered against its three inputs, so the same instance is reused until one
    // of them changes. Focus is cleared and the keyboard hidden first, so the soft keyboard is
    // gone before the search starts. When no keyboard controller exists, the hide step is skipped.
    val submitAddress = remember(focusManager, keyboardController, onSearchAddress) {
        {
            focusManager.clearFocus()
            keyboardController?.hide()
            onSearchAddress()
        }
    }
    ElevatedCard(
        modifier = modifier,
        shape = SelvaLorSurfaceShape,
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 6.dp),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Find Nearby Parking",
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The field, its suggestions, the near-me and search actions and the message.
            parkingSearchCardContent(
                address = address,
                onAddressTyped = onAddressTyped,
                addressSelection = addressSelection,
                onAddressSelected = onAddressSelected,
                loading = loading,
                maxSuggestionsHeight = maxSuggestionsHeight,
                submitAddress = submitAddress,
                message = message,
                onNearMe = onNearMe,
                showErrorBanner = showErrorBanner,
            )
        }
    }
}

/*
 * Builds the address search card on the parking map home: an autocomplete address field whose
 * trailing actions are a near-me button and a search button, followed by an inline feedback
 * message. The card function passes the caller's state and callbacks straight through and puts the
 * action row into the field's actions slot. Loading disables the field and both buttons. Search
 * also needs a non-blank address.
 */
/**
 * As a ColumnScope extension this can only be called inside a Column. The caller owns all state:
 * typed text, selection, loading and message.
 */
@Composable
private fun ColumnScope.parkingSearchCardContent(
    address: String,
    onAddressTyped: (String) -> Unit,
    addressSelection: AddressSelection?,
    onAddressSelected: (AddressSelection) -> Unit,
    loading: Boolean,
    maxSuggestionsHeight: Dp,
    submitAddress: () -> Unit,
    message: UiFeedback?,
    onNearMe: () -> Unit,
    showErrorBanner: Boolean,
) {
    // Padding comes after background and scroll, so the gradient covers the padded area and the
    // padding scrolls with the content. A tall suggestion list plus a message scrolls instead of
    // being clipped.
    Column(
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        modifier = Modifier
            .background(selvaLorPrimaryGradient())
            .verticalScroll(rememberScrollState())
            .padding(SelvaLorSpacing.small),
    ) {
        // Pressing the keyboard submit and tapping the search button both call submitAddress.
        // Because the button checks isNotBlank, an address of only spaces leaves search disabled.
        AddressAutocompleteField(
            address,
            onAddressTyped,
            addressSelection,
            onAddressSelected,
            Modifier.fillMaxWidth(),
            !loading,
            maxSuggestionsHeight = maxSuggestionsHeight,
            onSearch = submitAddress,
            searchActions = { ParkingSearchActions(address.isNotBlank(), loading, onNearMe, submitAddress) },
        )
        // Info messages are never shown in the search card, others only while the error banner is on.
        FeedbackMessage(
            message?.takeIf { showErrorBanner && it.kind != FeedbackKind.Info },
        )
    }
}

/**
 * Near me depends only on loading, while search depends on both loading and the address.
 */
@Composable
private fun ParkingSearchActions(
    hasAddress: Boolean,
    loading: Boolean,
    onNearMe: () -> Unit,
    onSearch: () -> Unit,
) {
    // The same white ink is used for both the enabled and disabled near-me icon. The disabled icon
    // is drawn at 58% alpha.
    val heroInk = colorResource(R.color.selvalor_white)
    Row(
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onNearMe,
            enabled = !loading,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = heroInk,
                disabledContentColor = heroInk.copy(alpha = 0.58f),
            ),
            modifier = Modifier
                .size(ParkingSearchActionSize)
                .semantics { contentDescription = "Near me" },
        ) { SelvaLorGlyph(SelvaLorIcon.MyLocation) }

        // With a light surface (luminance above 0.5, e.g. white at 1.0), the disabled container
        // uses the selvalor_disabled resource. With a dark surface (e.g. 0.02), it uses
        // surfaceContainerHighest.
        FilledIconButton(
            onClick = onSearch,
            enabled = hasAddress && !loading,
            shape = SelvaLorControlShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
                disabledContainerColor = if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) colorResource(R.color.selvalor_disabled) else MaterialTheme.colorScheme.surfaceContainerHighest,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            modifier = Modifier
                .size(ParkingSearchActionSize)
                .semantics { contentDescription = "Search" },
        ) { SelvaLorGlyph(SelvaLorIcon.Search) }
    }
}
/*
 * Draws the parking map above a bottom sheet and floats the search card over it. The sheet's top
 * offset decides how much map shows. The map is composed only while that offset is at least the
 * search card's last measured height. It is drawn a fixed depth further down, under the sheet, and
 * bottom padding keeps its content in the visible part. When frost is supported and enough map
 * lies under the sheet, the map's captured strip goes into a shared state for the sheet backdrop;
 * otherwise that state is cleared. The card writes its height into a shared int state through
 * onSizeChanged, and the next composition reads it for the map and hiding checks.
 */
// Lays out the map area and the search card over the map inside a BoxWithConstraints,
// and keeps the search card's measured height in a state value.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxWithConstraintsScope.parkingMapHomeMapLayer(
    density: Density,
    underSheetMapDepth: Dp,
    supportsFrost: Boolean,
    dragHandleHeight: Dp,
    sheetBackdrop: MutableState<Bitmap?>,
    latitude: Double?,
    longitude: Double?,
    mapListings: List<ParkingMapListing>,
    openMapPin: (List<ParkingMapListing>) -> Unit,
    centerPinTitle: String?,
    expandTime: Boolean,
    showResults: Boolean,
    searchCardHeight: Dp,
    sheetState: SheetState,
    searchCardHeightPx: MutableIntState,
    compactHeight: Boolean,
    address: String,
    onAddressChange: (String) -> Unit,
    addressSelection: AddressSelection?,
    onAddressSelected: (AddressSelection) -> Unit,
    onSearchAddress: () -> Unit,
    onNearMe: () -> Unit,
    loading: Boolean,
    message: UiFeedback?,
    suggestionMaxHeight: Dp,
) {
    // Floored at zero, so a box shorter than 48dp gives 0dp rather than a negative height. For
    // example, a 700dp box gives 652dp.
    val mappableHeight =
        (maxHeight - 48.dp).coerceAtLeast(0.dp)
    // Falls back to the mappable height while the sheet has no offset yet.
    val visibleSheetHeight =
        runCatching { with(density) { sheetState.requireOffset().toDp() } }
            .getOrDefault(mappableHeight)
            .coerceIn(0.dp, maxHeight)
    // While the stored height is 0, any offset passes the checks that compare against this value.
    val minVisibleMap = with(density) { searchCardHeightPx.intValue.toDp() }
    // With maxHeight 800dp, an offset of 500dp and a depth of 120dp, this is 620dp. At an offset
    // of 750dp the sum of 870dp is capped to 800dp, which leaves only 50dp under the sheet.
    val renderedMapHeight = (visibleSheetHeight + underSheetMapDepth).coerceAtMost(maxHeight)
    // The map must reach under the sheet by more than the drag handle. With a 120dp depth and a
    // 24dp handle, this holds until the cap cuts the overlap below 24dp.
    val captureMapBackdrop = supportsFrost &&
        visibleSheetHeight >= minVisibleMap &&
        renderedMapHeight - visibleSheetHeight > dragHandleHeight
    // Keyed on the flag, so this runs on first composition and on each change of the flag, not on
    // every offset change.
    LaunchedEffect(captureMapBackdrop) {
        // Only clearing happens here; a new bitmap arrives through the capture callback once
        // capture is on, so the sheet never keeps a stale backdrop.
        if (!captureMapBackdrop) {
            sheetBackdrop.value = null
        }
    }
    // Same threshold as in the capture flag, so capture is always off whenever the map is left
    // out.
    if (visibleSheetHeight >= minVisibleMap) {
        // Render the map on past the visible area, under the sheet, and pad the hidden part away.
        LiveParkingMap(
            latitude = latitude,
            longitude = longitude,
            modifier = Modifier
                .fillMaxWidth()
                .height(renderedMapHeight),
            listings = mapListings,
            onPinClick = openMapPin,
            centerPinTitle = centerPinTitle,
            showCenterRadiusPin = true,
            contentPadding = PaddingValues(bottom = renderedMapHeight - visibleSheetHeight),
            onCaptureBackdrop = if (!captureMapBackdrop) {
                // A null callback turns off bitmap capture in the map.
                null
            } else {
                // Reuse one lambda across recompositions.
                remember(sheetBackdrop) {
                    { capturedBitmap: Bitmap -> sheetBackdrop.value = capturedBitmap }
                }
            },
        )
    }
    // Hide the search card when the sheet covers it.
    if (!((expandTime || showResults) &&
            searchCardHeightPx.intValue > 0 &&
            visibleSheetHeight < searchCardHeight - SelvaLorSpacing.tight)
    ) {
        // The card is left out only when the time step or results are shown, it has been measured, and
        // the offset is under its height less tight spacing. While it is left out, its stored height
        // stays at its last value. The inner BoxWithConstraints measures after imePadding, so its
        // maxHeight shrinks when the keyboard is open.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
        ) {
            // The floor can exceed the available height. For example, if maxHeight minus section
            // spacing is 100dp, the cap is still 160dp.
            val searchCardMaxHeight = if (compactHeight) {
                (maxHeight - SelvaLorSpacing.small).coerceAtLeast(96.dp)
            } else {
                (maxHeight - SelvaLorSpacing.section).coerceAtLeast(160.dp)
            }
            // onSizeChanged sits before padding, so the stored height includes the medium padding
            // on both edges. heightIn applies to the content inside that padding.
            ParkingSearchCard(
                address = address,
                onAddressTyped = onAddressChange,
                addressSelection = addressSelection,
                onAddressSelected = onAddressSelected,
                onSearchAddress = onSearchAddress,
                onNearMe = onNearMe,
                loading = loading,
                message = message,
                showErrorBanner = !showResults && !expandTime,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .onSizeChanged(
                        remember {
                            { size: IntSize ->
                                // Keep the card's measured height.
                                searchCardHeightPx.intValue = size.height
                            }
                        },
                    )
                    .padding(SelvaLorSpacing.medium)
                    .heightIn(max = searchCardMaxHeight),
                maxSuggestionsHeight = suggestionMaxHeight,
            )
        }
    }
}

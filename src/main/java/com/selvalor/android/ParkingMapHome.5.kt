/*
 * Chooses one of three home-screen layouts from the available window size and the results and
 * time-picker flags, and places the live map, the address search card and the results panel in
 * each. A wide, tall window gets a side-by-side split; a results list shown on its own, or a short
 * window with the time picker or results open, gets a full-screen panel; anything else gets the
 * map under a draggable bottom sheet. The caller owns all the state and passes it in: filter
 * toggles, the list-only flag, the scroll state and the measured search-card height. In the sheet
 * layout, that measured height decides how tall the sheet content may grow.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Main home screen body: lays out the map, search card,
// results panel and bottom sheet according to window size and state.
@Composable
private fun BoxWithConstraintsScope.ParkingMapHomeLayout(
    showResults: Boolean,
    expandTime: Boolean,
    density: androidx.compose.ui.unit.Density,
    latitude: Double?,
    longitude: Double?,
    mapListings: List<BackendParkingListingSummary>,
    openMapPin: (Long) -> Unit,
    centerPinTitle: String,
    address: String,
    onAddressChange: (String) -> Unit,
    addressSelection: AddressSelection,
    onAddressSelected: (AddressSuggestion) -> Unit,
    onSearchAddress: () -> Unit,
    onNearMe: () -> Unit,
    loading: Boolean,
    message: UiFeedback?,
    sheetScrollState: androidx.compose.foundation.ScrollState,
    showingListOnly: MutableState<Boolean>,
    spots: List<ParkingSpot>,
    filteredSpots: List<ParkingSpot>,
    filterCovered: MutableState<Boolean>,
    filterSUV: MutableState<Boolean>,
    searchEnabled: Boolean,
    onHost: () -> Unit,
    timeControls: @Composable (Modifier) -> Unit,
    area: String?,
    onOpenSpot: (Long) -> Unit,
    onFindParking: () -> Unit,
    searchCardHeightPx: MutableIntState,
) {
    // maxHeight and maxWidth come from the BoxWithConstraintsScope receiver, so every layout
    // decision below follows the space the parent actually grants.
    val containerHeight = maxHeight
    val compactHeight = containerHeight < 500.dp
    // Both conditions must hold, so a wide but short window, such as a landscape phone 400dp tall,
    // never splits and falls through to the other branches.
    val isTabletSplit = maxWidth >= selvaLorTabletBreakpoint && containerHeight >= 500.dp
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
                    onListingTap = openMapPin,
                    centerPinTitle = centerPinTitle,
                    interactive = true
                )
                // Drawn after the map inside the same Box, so it floats over the map at the top;
                // imePadding keeps it above the on-screen keyboard.
                ParkingSearchCard(
                    address = address,
                    onAddressChange = onAddressChange,
                    addressSelection = addressSelection,
                    onAddressSelected = onAddressSelected,
                    onSearch = onSearchAddress,
                    onNearMe = onNearMe,
                    loading = loading,
                    message = message,
                    onFindParking = false,
                    suggestionMaxHeight = suggestionMaxHeight,
                    modifier = Modifier.align(Alignment.TopCenter).imePadding().padding(SelvaLorSpacing.medium)
                )
            }
            Surface(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                // tabletPanel and fillHeight are true only in this branch; no top padding is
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
                    tabletPanel = true,
                    modifier = Modifier.fillMaxSize(),
                    contentBottomPadding = SelvaLorSpacing.large,
                    fillHeight = true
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
                tabletPanel = false,
                modifier = Modifier.fillMaxSize(),
                contentTopPadding = listContentTop,
                contentBottomPadding = listContentBottom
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
        val sheetTopPadding = 48.dp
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
        // back to null. The same holder is handed to both SheetPanelContent and MapUnderSheet.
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
            sheetPeekHeight = sheetTopPadding,
            sheetShape = selvaLorSheetShape,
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
                MapUnderSheet(
                    density = density,
                    sheetMapVisibleDepth = sheetMapVisibleDepth,
                    supportsFrost = supportsFrost,
                    handleDisplayHeight = handleDisplayHeight,
                    sheetBackdrop = sheetBackdrop,
                    latitude = latitude,
                    longitude = longitude,
                    mapListings = mapListings,
                    openMapPin = openMapPin,
                    centerPinTitle = centerPinTitle,
                    expandTime = expandTime,
                    showResults = showResults,
                    searchMeasuredBottom = searchMeasuredBottom,
                    sheetState = sheetState,
                    searchCardHeightPx = searchCardHeightPx,
                    compactHeight = compactHeight,
                    address = address,
                    onAddressChange = onAddressChange,
                    addressSelection = addressSelection,
                    onAddressSelected = onAddressSelected,
                    onSearch = onSearchAddress,
                    onNearMe = onNearMe,
                    loading = loading,
                    message = message,
                    suggestionMaxHeight = suggestionMaxHeight
                )
            }
        }
    }
}

/*
 * Renders the parking map home screen by filtering the incoming spots with the covered and SUV
 * toggles, turning them into map listings only while results are shown and nothing is loading, and
 * passing everything to ParkingMapHomeContent inside a full-size BoxWithConstraints. Pin taps go
 * through openMapListing: a single-listing pin opens its spot through onOpenSpot, and a pin with
 * several listings fills selectedPinListings, which shows ParkingMapPinChoices. The filter
 * toggles, list-only mode and the last seen showResults value are kept with rememberSaveable, so
 * they survive recreation.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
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
    var searchCardHeightPx by remember { mutableIntStateOf(0) }
    var filterCovered by rememberSaveable { mutableStateOf(false) }
    var filterSUV by rememberSaveable { mutableStateOf(false) }
    var showingListOnly by rememberSaveable { mutableStateOf(false) }
    val sheetScrollState = rememberScrollState()
    // Saved so that when the effect runs on first or restored composition, the values already
    // match and no scroll happens; only a real change of showResults resets the sheet.
    var previousShowResults by rememberSaveable { mutableStateOf(showResults) }
    // Scroll the sheet back to the top whenever the results view is toggled.
    LaunchedEffect(showResults) {
        if (previousShowResults != showResults) {
            previousShowResults = showResults
            sheetScrollState.scrollTo(0)
        }
    }

    // A spot must pass both filters. SUV: passes when the filter is off, when there is no
    // permitted-types list, or when any type equals "suv" or "truck" ignoring case, so
    // ["Sedan","SUV"] passes but an empty list fails. Covered: passes on overheadObstruction ==
    // true or when the lowercased preview contains covered, garage or indoor, so "Indoor lot"
    // passes.
    val renderedSpots = remember(filterCovered, filterSUV, spots) {
        spots.filter { spot ->
            val vehicleTypes = spot.vehicleLimits?.permittedVehicleTypes
            val matchesSuv = !filterSUV || vehicleTypes == null || vehicleTypes.any {
                it.equals("suv", ignoreCase = true) || it.equals("truck", ignoreCase = true)
            }
            val preview = spot.accessPreview.lowercase()
            val matchesCovered = !filterCovered || spot.dimensions?.overheadObstruction == true || listOf("covered", "garage", "indoor").any { preview.contains(it) }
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
            onDismiss = { selectedPinListings.value = emptyList() },
            onOpenListing = { listingId ->
                selectedPinListings.value = emptyList()
                openListing(listingId)
            }
        )
    }

    // Both the unfiltered spots and the filtered renderedSpots are passed, along with the filter
    // flags and the shared sheet scroll state.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ParkingMapHomeContent(
            showResults = showResults,
            expandTime = expandTime,
            density = density,
            latitude = latitude,
            longitude = longitude,
            mapListings = mapListings,
            onOpenListing = openMapListing,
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
            allSpots = spots,
            renderedSpots = renderedSpots,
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

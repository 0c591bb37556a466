/*
 * Wraps reads and writes of the map home screen's Compose state holders in plain functions, so
 * callers pass the holder itself. Each setter assigns through the holder, which makes composables
 * that read it recompose. The combined helper clears the pin selection, then passes the listing id
 * to the caller's callback.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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

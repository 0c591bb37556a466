/*
 * Draws the parking map above a bottom sheet and floats the search card over it. The sheet's top
 * offset decides how much map shows. The map is composed only while that offset is at least the
 * search card's last measured height. It is drawn a fixed depth further down, under the sheet, and
 * bottom padding keeps its content in the visible part. When frost is supported and enough map
 * lies under the sheet, the map's scaled bitmap goes into a shared state for the sheet backdrop;
 * otherwise that state is cleared. The card writes its height into a shared int state through
 * onSizeChanged, and the next composition reads it for the map and hiding checks.
 */
package com.selvalor.android

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp

// Lays out the map area and the search card over the map inside a BoxWithConstraints,
// and keeps the search card's measured height in a state value.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxWithConstraintsScope.parkingMapHomeMapLayer(
    parkingMapHomeDensity: Density,
    parkingMapHomeUnderSheetMapDepth: Dp,
    parkingMapHomeSupportsFrost: Boolean,
    parkingMapHomeDragHandleHeight: Dp,
    parkingMapHomeSheetBackdrop: MutableState<Bitmap?>,
    parkingMapHomePositionLatitude: Double?,
    parkingMapHomePositionLongitude: Double?,
    parkingMapHomeMapParkingListings: List<ParkingListing>,
    parkingMapHomeOpenListingDetail: (ParkingListing) -> Unit,
    parkingMapHomeResolvedMapCenterLabel: String,
    parkingMapHomeUiShowMapLoadingOverlay: Boolean,
    parkingMapHomeShowResults: Boolean,
    parkingMapHomeHeaderMatchedPeek: Dp,
    parkingMapHomeSheetState: SheetState,
    parkingMapHomeSearchCardHeightPx: MutableIntState,
    parkingMapHomeCompactHeight: Boolean,
    parkingMapHomeSearchAddress: String,
    parkingMapHomeOnSearchAddressChange: (String) -> Unit,
    parkingMapHomeSelectedAddress: AddressSelection,
    parkingMapHomeOnAddressSelected: (AddressSelection) -> Unit,
    parkingMapHomeOnSearchAddress: () -> Unit,
    parkingMapHomeOnUseMyLocation: () -> Unit,
    parkingMapHomeIsSearching: Boolean,
    parkingMapHomeSearchMessage: UiFeedback?,
    parkingMapHomeAddressSuggestionDropdownMaxHeight: Dp,
) {
    // Floored at zero, so a box shorter than 48dp gives 0dp rather than a negative height. For
    // example, a 700dp box gives 652dp.
    val parkingMapHomeMappableHeight =
        (maxHeight - 48.dp).coerceAtLeast(0.dp)
    // Falls back to the mappable height while the sheet has no offset yet.
    val parkingMapHomeVisibleSheetHeight =
        runCatching { with(parkingMapHomeDensity) { parkingMapHomeSheetState.requireOffset().toDp() } }
            .getOrDefault(parkingMapHomeMappableHeight)
            .coerceIn(0.dp, maxHeight)
    // While the stored height is 0, any offset passes the checks that compare against this value.
    val parkingMapHomeMinVisibleMap = with(parkingMapHomeDensity) { parkingMapHomeSearchCardHeightPx.intValue.toDp() }
    // With maxHeight 800dp, an offset of 500dp and a depth of 120dp, this is 620dp. At an offset
    // of 750dp the sum of 870dp is capped to 800dp, which leaves only 50dp under the sheet.
    val parkingMapHomeRenderedMapHeight = (parkingMapHomeVisibleSheetHeight + parkingMapHomeUnderSheetMapDepth).coerceAtMost(maxHeight)
    // The map must reach under the sheet by more than the drag handle. With a 120dp depth and a
    // 24dp handle, this holds until the cap cuts the overlap below 24dp.
    val parkingMapHomeCaptureMapBackdrop = parkingMapHomeSupportsFrost &&
        parkingMapHomeVisibleSheetHeight >= parkingMapHomeMinVisibleMap &&
        parkingMapHomeRenderedMapHeight - parkingMapHomeVisibleSheetHeight > parkingMapHomeDragHandleHeight
    // Keyed on the flag, so this runs on first composition and on each change of the flag, not on
    // every offset change.
    LaunchedEffect(parkingMapHomeCaptureMapBackdrop) {
        // Only clearing happens here; a new bitmap arrives through the capture callback once
        // capture is on, so the sheet never keeps a stale backdrop.
        if (!parkingMapHomeCaptureMapBackdrop) {
            parkingMapHomeSheetBackdrop.value = null
        }
    }
    // Same threshold as in the capture flag, so capture is always off whenever the map is left
    // out.
    if (parkingMapHomeVisibleSheetHeight >= parkingMapHomeMinVisibleMap) {
        // Render the map on past the visible area, under the sheet, and pad the hidden part away.
        LiveParkingMap(
            latitude = parkingMapHomePositionLatitude,
            longitude = parkingMapHomePositionLongitude,
            modifier = Modifier
                .fillMaxWidth()
                .height(parkingMapHomeRenderedMapHeight),
            listings = parkingMapHomeMapParkingListings,
            onSelectListingPrice = parkingMapHomeOpenListingDetail,
            centerPinTitle = parkingMapHomeResolvedMapCenterLabel,
            showCenterRadiusPin = true,
            contentPadding = PaddingValues(bottom = parkingMapHomeRenderedMapHeight - parkingMapHomeVisibleSheetHeight),
            onCaptureScaledBitmap = if (!parkingMapHomeCaptureMapBackdrop) {
                // A null callback turns off bitmap capture in the map.
                null
            } else {
                // Reuse one lambda across recompositions.
                remember(parkingMapHomeSheetBackdrop) {
                    { capturedBitmap: Bitmap -> parkingMapHomeSheetBackdrop.value = capturedBitmap }
                }
            },
        )
    }
    // Hide the search card when the sheet covers it.
    if (!((parkingMapHomeUiShowMapLoadingOverlay || parkingMapHomeShowResults) &&
            parkingMapHomeSearchCardHeightPx.intValue > 0 &&
            parkingMapHomeVisibleSheetHeight < parkingMapHomeHeaderMatchedPeek - SelvaLorSpacing.tight)
    ) {
        // The card is left out only when loading or results are shown, it has been measured, and
        // the offset is under the peek less tight spacing. While it is left out, its stored height
        // stays at its last value. The inner BoxWithConstraints measures after imePadding, so its
        // maxHeight shrinks when the keyboard is open.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
        ) {
            // The floor can exceed the available height. For example, if maxHeight minus section
            // spacing is 100dp, the cap is still 160dp.
            val parkingMapHomeSearchCardMaxHeight = if (parkingMapHomeCompactHeight) {
                (maxHeight - SelvaLorSpacing.small).coerceAtLeast(96.dp)
            } else {
                (maxHeight - SelvaLorSpacing.section).coerceAtLeast(160.dp)
            }
            // onSizeChanged sits before padding, so the stored height includes the medium padding
            // on both edges. heightIn applies to the content inside that padding.
            ParkingSearchCard(
                address = parkingMapHomeSearchAddress,
                onAddressChange = parkingMapHomeOnSearchAddressChange,
                addressSelection = parkingMapHomeSelectedAddress,
                onAddressSelected = parkingMapHomeOnAddressSelected,
                onSearchAddress = parkingMapHomeOnSearchAddress,
                onNearMe = parkingMapHomeOnUseMyLocation,
                isSearching = parkingMapHomeIsSearching,
                message = parkingMapHomeSearchMessage,
                showLocatingField = !parkingMapHomeShowResults && !parkingMapHomeUiShowMapLoadingOverlay,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .onSizeChanged(
                        remember {
                            { size: IntSize ->
                                // Keep the card's measured height.
                                parkingMapHomeSearchCardHeightPx.intValue = size.height
                            }
                        },
                    )
                    .padding(SelvaLorSpacing.medium)
                    .heightIn(max = parkingMapHomeSearchCardMaxHeight),
                dropdownContainerMaxHeight = parkingMapHomeAddressSuggestionDropdownMaxHeight,
            )
        }
    }
}

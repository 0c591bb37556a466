/*
 * Stacks a weighted, scrollable results column above a fixed footer that holds the hint and the
 * search button, and lifts both above the on-screen keyboard. The results column passes nearly
 * every parameter unchanged to ResultsAndControlsBody, so showingListOnly and the two filter flags
 * are shared with the caller as MutableState objects. The footer reads only searchEnabled, loading
 * and latitude to decide what it shows.
 */
package com.selvalor.android

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.selvalor.android.core.SpotPublic

// Lays out the scrollable results body above the search hint and the find-parking button.
@Composable
private fun ResultsAndControlsPanel(
    sheetScrollState: ScrollState,
    showResults: Boolean,
    showingListOnly: MutableState<Boolean>,
    message: UiFeedback,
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
    topPadding: Dp,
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
                    .padding(top = topPadding, bottom = SelvaLorSpacing.small),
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

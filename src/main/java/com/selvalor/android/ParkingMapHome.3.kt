/*
 * Draws the results and controls part of the parking map screen as one composable that lays out
 * its children in the caller's column. The caller owns the map/list and filter flags and passes
 * them in as MutableState; this code only writes to them, while the already filtered spot list
 * arrives as a separate parameter. When showResults is true it shows the switch, the chips,
 * feedback, then skeletons, an empty state or spot cards, and after those the time controls.
 * Otherwise it shows the time controls first and the feedback message below them.
 */
package com.selvalor.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SpotPublic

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
                title = "No spots match your selected filters.",
                actionLabel = "Clear filters",
                onAction = { filterCovered.value = false; filterSUV.value = false },
                compact = false
            )
            // Reached mainly when spots itself is empty. If searchEnabled is false, the else
            // branch runs over an empty list and nothing is drawn.
            filteredSpots.isEmpty() && searchEnabled && ((message == null) || (message.kind == FeedbackKind.Info)) -> BrandEmptyState(
                title = "No parking for that time. Try another time or share your space.",
                actionLabel = "List a spot",
                onAction = onHost,
                compact = false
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
                            val reviews = reviewScoreLabel(sp)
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

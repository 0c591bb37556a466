/*
 * Shows one-time parking offers as map pins and as result cards. The map turns each offer into a
 * listing with a preformatted price and passes the listings to the live map. Pin taps go straight
 * to onOpen with the offer id, or into a chooser whose state is held here when several pins
 * overlap. The card shows the period label, title, optional walking distance and price, and
 * carries a test tag.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.PublicOffer

/**
 * Applied to every result card so UI tests can find these cards by tag.
 */
internal const val OneTimeOfferCardTestTag = "one-time-offer-card"

@Composable
internal fun OneTimeDiscoveryMap(
    latitude: Double,
    longitude: Double,
    offers: List<PublicOffer>,
    onOpen: (String) -> Unit,
) {
    // The listings are rebuilt only when offers changes by equality, so other recompositions reuse
    // the mapped list; each listing keeps the offer id that onOpen later receives.
    val listings = remember(offers) {
        offers.map { offer ->
            ParkingMapListing(
                id = offer.id,
                title = offer.title,
                latitude = offer.latitude,
                longitude = offer.longitude,
                priceMinor = offer.priceMinor,
                currency = offer.currency,
                priceLabel = offer.priceMinor.minorMoney(offer.currency),
            )
        }
    }
    // Keyed on listings, so a new set of offers discards any open chooser; an empty list means no
    // chooser is shown.
    var pinChoices by remember(listings) { mutableStateOf<List<ParkingMapListing>>(emptyList()) }
    LiveParkingMap(
        latitude = latitude,
        longitude = longitude,
        modifier = Modifier.fillMaxWidth().height(224.dp).clip(SelvaLorSurfaceShape),
        listings = listings,
        // A single hit opens directly; overlapping pins ask the user to choose.
        onPinClick = { matches -> if (matches.size == 1) onOpen(matches.single().id) else pinChoices = matches },
    )
    // An empty match list from a tap also lands here as empty, so no chooser appears.
    if (pinChoices.isNotEmpty()) {
        ParkingMapPinChoices(pinChoices, { pinChoices = emptyList() }) { id ->
            pinChoices = emptyList()
            // The choices are cleared before opening, so the chooser closes as the offer opens.
            onOpen(id)
        }
    }
}

@Composable
internal fun OneTimeResultCard(
    offer: PublicOffer,
    enabled: Boolean,
    onClick: () -> Unit,
) = ElevatedCard(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().testTag(OneTimeOfferCardTestTag),
    enabled = enabled,
    shape = SelvaLorSurfaceShape,
    colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(SelvaLorSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives this column the width left over after the price, so long titles wrap to
        // two lines and then ellipsize.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
        ) {
            Text(
                parkingPeriodLabel("one_time"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                offer.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The distance line is left out entirely when walkingMeters is null.
            offer.walkingMeters?.let { meters ->
                Text(
                    walkingDistanceLabel(meters),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Formatted by the same minorMoney call as the map's priceLabel, so the card and the pin
        // show the same price text.
        Text(
            offer.priceMinor.minorMoney(offer.currency),
            style = SelvaLorPriceTypography,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

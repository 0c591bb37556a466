/*
 * The spot detail of Find: the spot's photos, its name, the price for the chosen parking period,
 * the walking distance and rating, what the host tells drivers, and the cancellation terms, then
 * the way on to booking. Booking is offered only when SpotDetail.canQuote allows the period, which
 * needs recognised cancellation terms and a price for it (a multi-day rate from the search counts
 * for daily parking).
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SpotDetail
import com.selvalor.android.core.SpotPublic

@Composable
internal fun SpotDetailScreen(
    spot: SpotPublic,
    detail: SpotDetail,
    period: String,
    onBack: () -> Unit,
    onBook: () -> Unit,
) {
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // The photos shrink as the page scrolls over them.
        SpotPhotoGallery(spot.photoUrls.ifEmpty { detail.spot.photoUrls }, photoHeight = 240.dp, scrollOffset = { scroll.value })
        Column(
            modifier = Modifier.padding(SelvaLorSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
        ) {
            BrandBackButton(onBack)
            Text(spot.publicName ?: "Parking space", style = MaterialTheme.typography.headlineMedium)
            // A rate matched by the search covers the whole stay; otherwise the period's own price applies.
            val rate = spot.selectedRate
            val periodPrice = detail.periodPrices.firstOrNull { it.period == period }
            when {
                rate != null -> BrandDetail("Price", "${minorMoney(rate.parkingMinor, spot.currency)} for ${rate.quantityLabel}")
                periodPrice != null -> BrandDetail("Price", "${minorMoney(periodPrice.priceMinor, periodPrice.currency)} per $period")
                else -> FeedbackMessage("This space is not offered for the chosen parking time.", FeedbackKind.Warning)
            }
            spot.walkingMeters?.let { Text(walkingDistanceLabel(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            spot.reviewScoreLabel()?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (spot.accessPreview.isNotBlank()) BrandDetail("Access", spot.accessPreview)
            if (detail.hostRules.isNotBlank()) BrandDetail("Host rules", detail.hostRules)
            val terms = detail.publicCancellationTerms
            if (terms != null) {
                BrandSection("Cancellation") { Text(terms) }
            } else {
                FeedbackMessage("Cancellation terms are unavailable, so this space cannot be booked now.", FeedbackKind.Warning)
            }
            BrandButton(onBook, Modifier.fillMaxWidth(), enabled = detail.canQuote(period, rate)) {
                Text("Reserve this space")
            }
            if (spot.walkingMeters != null) WalkingRouteAttribution()
        }
    }
}

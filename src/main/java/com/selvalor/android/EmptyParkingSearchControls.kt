/*
 * Lays out the search form: a heading, an optional empty-result prompt, a location section,
 * caller-supplied time controls, loading placeholders, feedback and a search button. It holds no
 * state of its own. The caller owns address, loading, message and result flags, and receives edits
 * and actions through the callbacks.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun EmptyParkingSearchControls(
    address: String,
    locationLabel: String,
    loading: Boolean,
    canSearch: Boolean,
    emptyResult: Boolean,
    message: String,
    onAddressChange: (String) -> Unit,
    onNearMe: () -> Unit,
    onSearch: () -> Unit,
    messageKind: FeedbackKind? = FeedbackKind.Error,
    timeControls: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(SelvaLorSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Change your search", style = MaterialTheme.typography.headlineMedium)
        // The prompt's action reuses onNearMe, so it behaves exactly like the location button
        // below.
        if (emptyResult) {
            BrandEmptyState(
                message = "No spots here yet. Try another area or time.",
                actionLabel = "Use my location",
                onAction = onNearMe
            )
        }
        BrandSection(title = "Location", tone = BrandSectionTone.Blue) {
            BrandDetail("Selected area", locationLabel)
            BrandOutlinedTextField(
                value = address,
                onValueChange = onAddressChange,
                label = { Text("Address") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Search address" }
            )
            // Disabled while loading, so location can't be requested again during a load in
            // progress.
            BrandOutlinedButton(onNearMe, Modifier.fillMaxWidth(), enabled = !loading) {
                Text("Use my location")
            }
        }
        timeControls()
        // Two placeholder cards appear below the time controls only while loading.
        if (loading) BrandSkeletonCards(count = 2)
        // The empty-result state above already covers the no-results message.
        if (message.isNotBlank() && message != "No available parking found for this area and time.") {
            FeedbackMessage(message, messageKind ?: FeedbackKind.Error)
        }
        // Enabled only when canSearch is true and nothing is loading; canSearch true with loading
        // true still stays disabled.
        BrandButton(
            onSearch,
            Modifier.fillMaxWidth(),
            enabled = canSearch && !loading
        ) {
            Text("Search spots")
        }
    }
}

/*
 * Lets the user pick one of the listings that share a map pin: a dialog with each listing's title
 * and price, cheapest first. Opening or dismissing is left to the caller's callbacks.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ParkingMapPinChoices(
    listings: List<ParkingMapListing>,
    onDismiss: () -> Unit,
    onOpenListing: (String) -> Unit,
) {
    BrandAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text("Spaces at this point") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
            ) {
                listings.sortedWith(spotsAtPinOrder).forEach { listing ->
                    BrandTextButton(onClick = { onOpenListing(listing.id) }, modifier = Modifier.fillMaxWidth()) {
                        Text("${listing.title} · ${listing.priceLabel}")
                    }
                }
            }
        },
        dismissButton = { BrandTextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

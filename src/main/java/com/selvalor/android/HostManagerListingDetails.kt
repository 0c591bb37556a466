/*
 * Renders a property's summary inside a host manager column. It takes a photo from the first
 * loaded spot belonging to the property, then shows the address, review status, and eligibility
 * and payout flags read straight from the property JSON. Only the spots list is observed state, so
 * a change to spots refreshes the photo.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import org.json.JSONObject

@Composable
internal fun ColumnScope.HostManagerListingDetails(
    api: SelvaLorApi,
    property: JSONObject,
    spots: MutableState<List<JSONObject>>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SelvaLorSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        val propertyId = property.optString("id")
        // Only the first matching spot's photos are used; with no match or no photo_urls,
        // ListingPhoto receives null.
        val photoUrls = spots.value
            .firstOrNull { it.optString("property_id") == propertyId }
            ?.optJSONArray("photo_urls")
        ListingPhoto(photoUrls?.optString(0), "Parking at this address", api)
        Text(property.optString("exact_address"), style = MaterialTheme.typography.titleMedium)
        // Underscores become spaces, so a status of "pending_review" displays as "pending review".
        BrandDetail("Review", property.optString("review_status").replace('_', ' '))
        Text(
            if (property.optBoolean("address_eligible")) "Approved for parking" else "Address needs review",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            if (property.optBoolean("payout_ready")) "Payouts are set up" else "Payout setup required",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // org.json's optString turns a JSON null into the text "null", so that value is filtered
        // out along with blank reasons.
        property.optString("address_eligibility_reason")
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let { HostReadingNote(it) }
    }
}

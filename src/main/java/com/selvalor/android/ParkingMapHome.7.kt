/*
 * Builds the address search card on the parking map home: an autocomplete address field whose
 * trailing actions are a near-me button and a search button, followed by an inline feedback
 * message. The card function passes the caller's state and callbacks straight through and puts the
 * action row into the field's actions slot. Loading disables the field and both buttons. Search
 * also needs a non-blank address.
 */
package com.selvalor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/**
 * As a ColumnScope extension this can only be called inside a Column. The caller owns all state:
 * typed text, selection, loading and message.
 */
@Composable
private fun ColumnScope.parkingSearchCardContent(
    address: String,
    onAddressTyped: (String) -> Unit,
    addressSelection: AddressSelection?,
    onAddressSelected: (AddressSelection) -> Unit,
    loading: Boolean,
    maxSuggestionsHeight: Dp,
    submitAddress: () -> Unit,
    message: UiFeedback?,
    onNearMe: () -> Unit,
    showErrorBanner: Boolean,
) {
    // Padding comes after background and scroll, so the gradient covers the padded area and the
    // padding scrolls with the content. A tall suggestion list plus a message scrolls instead of
    // being clipped.
    Column(
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        modifier = Modifier
            .background(selvaLorPrimaryGradient())
            .verticalScroll(rememberScrollState())
            .padding(SelvaLorSpacing.small),
    ) {
        // Pressing the keyboard submit and tapping the search button both call submitAddress.
        // Because the button checks isNotBlank, an address of only spaces leaves search disabled.
        AddressAutocompleteField(
            address,
            onAddressTyped,
            addressSelection,
            onAddressSelected,
            Modifier.fillMaxWidth(),
            !loading,
            maxSuggestionsHeight = maxSuggestionsHeight,
            onSubmit = submitAddress,
            actions = { ParkingSearchActions(address.isNotBlank(), loading, onNearMe, submitAddress) },
        )
        // Info messages are never shown in the search card, others only while the error banner is on.
        FeedbackMessage(
            message?.takeIf { showErrorBanner && it.kind != FeedbackKind.Info },
        )
    }
}

/**
 * Near me depends only on loading, while search depends on both loading and the address.
 */
@Composable
private fun ParkingSearchActions(
    hasAddress: Boolean,
    loading: Boolean,
    onNearMe: () -> Unit,
    onSearch: () -> Unit,
) {
    // The same white ink is used for both the enabled and disabled near-me icon. The disabled icon
    // is drawn at 58% alpha.
    val heroInk = colorResource(R.color.selvalor_white)
    Row(
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onNearMe,
            enabled = !loading,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = heroInk,
                disabledContentColor = heroInk.copy(alpha = 0.58f),
            ),
            modifier = Modifier
                .size(parkingSearchActionSize)
                .semantics { contentDescription = "Near me" },
        ) { SelvaLorGlyph(SelvaLorIcon.MyLocation) }

        // With a light surface (luminance above 0.5, e.g. white at 1.0), the disabled container
        // uses the selvalor_disabled resource. With a dark surface (e.g. 0.02), it uses
        // surfaceContainerHighest.
        FilledIconButton(
            onClick = onSearch,
            enabled = hasAddress && !loading,
            shape = selvaLorControlShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
                disabledContainerColor = if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) colorResource(R.color.selvalor_disabled) else MaterialTheme.colorScheme.surfaceContainerHighest,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            modifier = Modifier
                .size(parkingSearchActionSize)
                .semantics { contentDescription = "Search" },
        ) { SelvaLorGlyph(SelvaLorIcon.Search) }
    }
}

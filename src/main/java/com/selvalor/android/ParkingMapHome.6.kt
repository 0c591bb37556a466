/*
 * Draws two private pieces of a parking search screen: a blurred, faded map snapshot used as a
 * sheet background, and a search card for typing an address, picking a suggestion and starting a
 * search. The card holds no state of its own. The address text, the suggestion selection, the
 * loading flag and the feedback message all come from the caller, and every user action goes back
 * out through a callback. Both search triggers and the Search button share one submit lambda,
 * which dismisses focus and the keyboard before it calls onSearchAddress.
 */
package com.selvalor.android

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun SheetMapBackdrop(
    snapshot: Bitmap,
    coveredTop: Dp,
    modifier: Modifier = Modifier,
) {
    // The bitmap's pixel height becomes dp, so the image is drawn at its native pixel height
    // whatever the screen density.
    val density = LocalDensity.current
    val stripHeight = with(density) { snapshot.height.toDp() }
    // The gradient ends, in pixels, where the visible part of the strip ends. For example, a 300
    // px bitmap at density 2 is 150dp; with coveredTop 40dp that leaves 110dp, so endY is 220px.
    // The lower bound of 1 keeps the gradient from collapsing to zero length when coveredTop
    // reaches or passes the strip height.
    val endY = with(density) { (stripHeight - coveredTop).toPx() }.coerceAtLeast(1f)
    val surface = MaterialTheme.colorScheme.surface
    // The ImageBitmap wrapper is rebuilt only when a different Bitmap instance is passed, not on
    // every recomposition.
    val bitmap = remember(snapshot) { snapshot.asImageBitmap() }
    // Clipping keeps the shifted, blurred image from painting outside this box, so the part moved
    // above the top is hidden.
    Box(modifier = modifier.clipToBounds()) {
        // The image is moved up by coveredTop, so the rows already covered above the sheet fall
        // outside the clip. FillBounds stretches it to full width while the height stays fixed.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(stripHeight)
                .offset(y = -coveredTop)
                .blur(18.dp),
            contentScale = ContentScale.FillBounds,
        )
        // Fades the blurred map snapshot into the sheet surface.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(surface.copy(alpha = 0.86f), surface),
                        endY = endY,
                    )
                )
        )
    }
}

/**
 * The card is stateless: the text field shows only the address it is given, so the caller must
 * feed each onAddressTyped value back in for typing to appear.
 */
@Composable
private fun ParkingSearchCard(
    address: String,
    onAddressTyped: (String) -> Unit,
    addressSelection: AddressSelection,
    onAddressSelected: (AddressSelection) -> Unit,
    onSearchAddress: () -> Unit,
    onNearMe: () -> Unit,
    loading: Boolean,
    message: UiFeedback,
    showErrorBanner: Boolean = true,
    maxSuggestionsHeight: Dp = 160.dp,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The lambda is remembered against its three inputs, so the same instance is reused until one
    // of them changes. Focus is cleared and the keyboard hidden first, so the soft keyboard is
    // gone before the search starts. When no keyboard controller exists, the hide step is skipped.
    val submitAddress = remember(focusManager, keyboardController, onSearchAddress) {
        {
            focusManager.clearFocus()
            keyboardController?.hide()
            onSearchAddress()
        }
    }
    ElevatedCard(
        modifier = modifier,
        shape = selvaLorSurfaceShape,
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 6.dp),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Find Nearby Parking",
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                value = address,
                onValueChange = onAddressTyped,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(onSearch = { submitAddress() }),
                label = { Text("Address search") },
                supportingText = {
                    Text("Type 2+ characters to see suggestions")
                },
                trailingIcon = {
                    if (addressSelection.canSearch) {
                        // This inline submit button is present only when the selection reports it
                        // can search. It runs the same submit lambda as the main button.
                        IconButton(onClick = submitAddress) {
                            Text(">")
                        }
                    }
                },
            )
            // The list is composed only when there are suggestions. Its height is capped at
            // maxSuggestionsHeight, 160dp by default, and LazyColumn scrolls past that.
            if (addressSelection.suggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxSuggestionsHeight)
                        .clip(selvaLorSurfaceShape)
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                ) {
                    // Items are keyed by suggestion id, so rows keep their identity as the list
                    // changes; LazyColumn requires those keys to be unique. A tap sends back a
                    // copy of the current selection with only selected replaced, so the
                    // suggestions list and other fields are kept.
                    items(addressSelection.suggestions, key = { it.id }) { suggestion ->
                        TextButton(
                            onClick = { onAddressSelected(addressSelection.copy(selected = suggestion)) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = suggestion.label,
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // The caller can pass false for showErrorBanner to show the error somewhere else.
            // Non-error messages never appear in this card.
            if (showErrorBanner && message.isError) {
                ErrorBanner(
                    text = message.text,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The button is disabled while loading or when the selection cannot search. While
                // loading, its label becomes a small spinner in the onPrimary colour with
                // "Searching".
                Button(
                    onClick = submitAddress,
                    modifier = Modifier.weight(1f),
                    enabled = !loading && addressSelection.canSearch,
                    shape = selvaLorControlShape,
                ) {
                    if (loading) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            Text("Searching")
                        }
                    } else {
                        Text("Search")
                    }
                }
                // Unlike Search, this button depends only on loading, so location search stays
                // available with an empty or unusable address. Both buttons take weight 1f, so
                // they split the row equally.
                OutlinedButton(
                    onClick = onNearMe,
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                    shape = selvaLorControlShape,
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("↑")
                        Text("My location")
                    }
                }
            }
        }
    }
}

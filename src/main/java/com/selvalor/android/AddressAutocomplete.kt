/*
 * Provides US address search for Compose screens, using the device geocoder first and, in the host
 * field, a server lookup through SelvaLorApi as the fallback. AddressAutocompleteField waits until
 * typing pauses, looks up suggestions through lookupAddressSuggestions and passes the one the user
 * taps to onSelected. HostAddressField wraps that field and adds an explicit Search action that
 * picks one address outright. The caller owns both the query text and the current
 * AddressSelection; a non-null selection stops all lookups until the caller clears it.
 * nullableAddressSelectionSaver lets a remembered selection survive state restoration as a flat
 * list of strings.
 */
package com.selvalor.android

import android.content.Context
import android.location.Geocoder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Stores a selection as seven strings in a fixed order, with the coordinates as decimal text. A
 * null selection saves as an empty list, and restore turns any list whose size is not 7 back into
 * null. A coordinate that fails to parse also restores as null; for example, "40.75" comes back as
 * 40.75, while "abc" drops the whole selection.
 */
internal val nullableAddressSelectionSaver = Saver<AddressSelection?, List<String>>(
    save = {
        if (it == null) {
            emptyList()
        } else {
            listOf(
                it.label,
                it.streetAddress,
                it.city,
                it.stateCode,
                it.postalCode,
                it.latitude.toString(),
                it.longitude.toString(),
            )
        }
    },
    restore = {
        if (it.size != 7) {
            null
        } else {
            val latitude = it[5].toDoubleOrNull()
            val longitude = it[6].toDoubleOrNull()
            if (latitude == null || longitude == null) {
                null
            } else {
                AddressSelection(it[0], it[1], it[2], it[3], it[4], latitude, longitude)
            }
        }
    },
)

/**
 * Width of one search action button, also used by CompactAddressSearch to decide whether two such
 * buttons fit beside the field.
 */
internal val ParkingSearchActionSize = 48.dp

/**
 * Maps the full state or territory name from the geocoder's admin area to its two-letter code. Two
 * spellings of the Virgin Islands both map to VI.
 */
private val usStateCodes = mapOf(
    "Alabama" to "AL",
    "Alaska" to "AK",
    "Arizona" to "AZ",
    "Arkansas" to "AR",
    "California" to "CA",
    "Colorado" to "CO",
    "Connecticut" to "CT",
    "Delaware" to "DE",
    "District of Columbia" to "DC",
    "Florida" to "FL",
    "Georgia" to "GA",
    "Hawaii" to "HI",
    "Idaho" to "ID",
    "Illinois" to "IL",
    "Indiana" to "IN",
    "Iowa" to "IA",
    "Kansas" to "KS",
    "Kentucky" to "KY",
    "Louisiana" to "LA",
    "Maine" to "ME",
    "Maryland" to "MD",
    "Massachusetts" to "MA",
    "Michigan" to "MI",
    "Minnesota" to "MN",
    "Mississippi" to "MS",
    "Missouri" to "MO",
    "Montana" to "MT",
    "Nebraska" to "NE",
    "Nevada" to "NV",
    "New Hampshire" to "NH",
    "New Jersey" to "NJ",
    "New Mexico" to "NM",
    "New York" to "NY",
    "North Carolina" to "NC",
    "North Dakota" to "ND",
    "Ohio" to "OH",
    "Oklahoma" to "OK",
    "Oregon" to "OR",
    "Pennsylvania" to "PA",
    "Rhode Island" to "RI",
    "South Carolina" to "SC",
    "South Dakota" to "SD",
    "Tennessee" to "TN",
    "Texas" to "TX",
    "Utah" to "UT",
    "Vermont" to "VT",
    "Virginia" to "VA",
    "Washington" to "WA",
    "West Virginia" to "WV",
    "Wisconsin" to "WI",
    "Wyoming" to "WY",
    "Puerto Rico" to "PR",
    "Guam" to "GU",
    "United States Virgin Islands" to "VI",
    "U.S. Virgin Islands" to "VI",
    "American Samoa" to "AS",
    "Northern Mariana Islands" to "MP",
)

/**
 * The length check counts characters after trimming, so "  ab " gives "ab", which has length 2 and
 * skips the lookup. Any existing selection also blocks a lookup.
 */
internal fun shouldLookupAddressSuggestions(
    enabled: Boolean,
    selected: AddressSelection?,
    query: String,
): Boolean =
    enabled && selected == null && query.trim().length >= 3

/**
 * Returns null for a blank label or the exact text "Near me". Any other label becomes a selection
 * with empty street, city, state and ZIP fields and the given coordinates.
 */
internal fun confirmedAddressSelection(
    label: String,
    latitude: Double,
    longitude: Double,
): AddressSelection? =
    label.takeIf { it.isNotBlank() && it != "Near me" }?.let {
        AddressSelection(it, "", "", "", "", latitude, longitude)
    }

/**
 * Runs on the IO dispatcher because the geocoder call blocks. Queries shorter than 3 trimmed
 * characters return an empty list before the device is checked for a geocoder. A device with no
 * geocoder makes the function throw, and both callers in this file catch that.
 */
internal suspend fun lookupAddressSuggestions(
    context: Context,
    query: String,
): List<AddressSelection> = withContext(Dispatchers.IO) {
    val trimmedQuery = query.trim()
    if (trimmedQuery.length < 3) {
        emptyList()
    } else if (!Geocoder.isPresent()) {
        throw IllegalStateException("Address search is unavailable on this device.")
    } else {
        // Asks for at most 5 matches. Only US results that have both a latitude and a longitude
        // are kept.
        @Suppress("DEPRECATION")
        Geocoder(context, Locale.US).getFromLocationName(trimmedQuery, 5).orEmpty()
            .filter { it.countryCode == "US" && it.hasLatitude() && it.hasLongitude() }
            .mapNotNull { address ->
                val label = address.getAddressLine(0).takeUnless(String?::isNullOrBlank)
                    ?: return@mapNotNull null
                // The label comes from the first address line, and a result without one is dropped
                // by the return above. The state code is looked up by full name, or kept as it is
                // when it is already a known code. For example, "California" gives "CA", "CA"
                // stays "CA", and "Ontario" gives an empty string.
                val adminArea = address.adminArea.orEmpty()
                // The street joins only the parts that are present, so "123" and "Main St" give
                // "123 Main St", and a missing house number gives just "Main St". The distinctBy
                // step keeps the first result for each label.
                AddressSelection(
                    label = label,
                    streetAddress = listOfNotNull(address.subThoroughfare, address.thoroughfare)
                        .joinToString(" "),
                    city = address.locality.orEmpty(),
                    stateCode = usStateCodes[adminArea]
                        ?: adminArea.takeIf { it in usStateCodes.values }.orEmpty(),
                    postalCode = address.postalCode.orEmpty(),
                    latitude = address.latitude,
                    longitude = address.longitude,
                )
            }
            .distinctBy(AddressSelection::label)
    }
}

/**
 * The device geocoder's first US match for a free-text address, or null when it has none. Like
 * lookupAddressSuggestions it throws when the device has no geocoder.
 */
internal suspend fun geocodeAddress(context: Context, query: String): AddressSelection? =
    lookupAddressSuggestions(context, query).firstOrNull()

/**
 * All lookups in this composable run inside one LaunchedEffect.
 */
@Composable
internal fun AddressAutocompleteField(
    value: String,
    onValueChange: (String) -> Unit,
    selected: AddressSelection?,
    onSelected: (AddressSelection) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String = "Address or ZIP code",
    requireStreetAddress: Boolean = false,
    maxSuggestionsHeight: Dp = 160.dp,
    onSearch: (() -> Unit)? = null,
    searchActions: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // These three states are local to this composable and reset every time the effect restarts, so
    // stale suggestions or messages never outlive the input that produced them.
    var suggestions by remember { mutableStateOf<List<AddressSelection>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    // A change to any key cancels the running effect and starts a new one. The 450 ms delay
    // therefore acts as a debounce: each keystroke cancels the pending wait, and the geocoder runs
    // only after typing pauses.
    LaunchedEffect(value, selected, enabled, onSearch != null) {
        suggestions = emptyList()
        feedback = null
        searching = false
        if (!shouldLookupAddressSuggestions(enabled, selected, value)) {
            return@LaunchedEffect
        }
        delay(450)
        searching = true
        try {
            // With requireStreetAddress, matches that lack completeStreetAddress are removed. If
            // nothing remains, the message chosen next asks for a full address instead of a city.
            suggestions = lookupAddressSuggestions(context, value)
                .filter { !requireStreetAddress || it.completeStreetAddress }
            if (suggestions.isEmpty()) {
                feedback = if (requireStreetAddress) {
                    "Enter a complete street address, including city and ZIP code."
                } else if (onSearch != null) {
                    "Add the city, then tap Search."
                } else {
                    "No matching addresses. Add a city or ZIP code."
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that a restart caused by new input is not reported as a
            // failed search.
            throw cancellation
        } catch (_: Exception) {
            // When the geocoder fails or is missing, a field that has onSearch points the user to
            // the Search action. Otherwise the field reports that search is unavailable.
            feedback = if (onSearch != null) {
                "Tap Search to look up the full address."
            } else {
                "Address search is unavailable. Please try again."
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the loading skeleton is always
            // cleared.
            searching = false
        }
    }
    // Does nothing while the field is disabled or blank, or when no onSearch was given. It is
    // wired to the keyboard's Search action in both layouts.
    fun submitSearch() {
        if (enabled && value.isNotBlank()) {
            onSearch?.invoke()
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
    ) {
        // Without searchActions, the standard field shows feedback as supporting text. With
        // searchActions, the compact layout shows it in a separate Surface below.
        if (searchActions == null) {
            BrandOutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text(label) },
                supportingText = feedback?.let { { Text(it) } },
                singleLine = true,
                keyboardOptions = if (onSearch != null) {
                    KeyboardOptions(imeAction = ImeAction.Search)
                } else {
                    KeyboardOptions.Default
                },
                keyboardActions = KeyboardActions(onSearch = { submitSearch() }),
            )
        } else {
            CompactAddressSearch(
                value = value,
                onValueChange = onValueChange,
                label = label,
                enabled = enabled,
                keyboardOptions = if (onSearch != null) {
                    KeyboardOptions(imeAction = ImeAction.Search)
                } else {
                    KeyboardOptions.Default
                },
                keyboardActions = KeyboardActions(onSearch = { submitSearch() }),
                searchActions = searchActions,
            )
            feedback?.let { message ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = SelvaLorControlShape,
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(SelvaLorSpacing.stack),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (searching) {
            BrandSkeletonCards(count = 1)
        }
        // The list's height is capped at maxSuggestionsHeight and scrolls past that limit.
        if (suggestions.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxSuggestionsHeight)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
            ) {
                // A tap clears the list, hands the suggestion to the caller, then drops focus and
                // hides the keyboard. Once the caller stores the selection, the effect restarts
                // and stops looking up.
                suggestions.forEach { suggestion ->
                    BrandOutlinedButton(
                        onClick = {
                            suggestions = emptyList()
                            onSelected(suggestion)
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                    ) {
                        Text(suggestion.label)
                    }
                }
            }
        }
    }
}

@Composable
private fun CompactAddressSearch(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    searchActions: @Composable () -> Unit,
) {
    // The fixed placeholder is what gets measured to size the layout. The label is exposed only as
    // the field's content description.
    val placeholder = "Address or ZIP"
    val textStyle = MaterialTheme.typography.bodyMedium
    val colors = MaterialTheme.colorScheme
    val measuredPlaceholder = rememberTextMeasurer().measure(
        text = AnnotatedString(placeholder),
        style = textStyle,
        softWrap = false,
        maxLines = 1,
    )
    // Converts the measured pixel width of the placeholder into dp, so it can be compared with the
    // available width in BoxWithConstraints.
    val placeholderWidth = with(LocalDensity.current) { measuredPlaceholder.size.width.toDp() }

    @Composable
    fun field(modifier: Modifier) {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.semantics { contentDescription = label },
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                Text(
                    text = placeholder,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    style = textStyle,
                )
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            shape = SelvaLorControlShape,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.surfaceContainerLowest,
                unfocusedContainerColor = colors.surface,
                disabledContainerColor = colors.surfaceContainerHighest,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
            ),
        )
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The actions sit beside the field only when the full placeholder and both action buttons fit.
        val intrinsicTextFieldWidth = SelvaLorSpacing.medium * 2 + placeholderWidth
        // The required width is the placeholder, plus twice the medium spacing, plus two 48 dp
        // actions (96 dp), plus twice the small spacing.
        val inlineWidth = intrinsicTextFieldWidth +
            ParkingSearchActionSize * 2 + SelvaLorSpacing.small * 2
        if (maxWidth >= inlineWidth) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the field all the width left over after the actions.
                field(Modifier.weight(1f))
                searchActions()
            }
        } else {
            // In the stacked layout the field takes the full width, and the actions are aligned to
            // the end on the line below it.
            Column(
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                horizontalAlignment = Alignment.End,
            ) {
                field(Modifier.fillMaxWidth())
                searchActions()
            }
        }
    }
}

/**
 * Adds a one-shot address search to AddressAutocompleteField. A successful lookup selects an
 * address directly instead of listing suggestions.
 */
@Composable
internal fun HostAddressField(
    api: SelvaLorApi,
    value: String,
    onValueChange: (String) -> Unit,
    selected: AddressSelection?,
    onSelected: (AddressSelection) -> Unit,
    label: String,
    requireStreetAddress: Boolean,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var lookingUp by remember { mutableStateOf(false) }
    var lookupFeedback by remember { mutableStateOf<UiFeedback?>(null) }
    // Ignored while disabled, while a lookup is already running, once an address is selected, or
    // when the query has fewer than 3 trimmed characters. This matches the rule used for the
    // Search button's enabled state.
    fun lookupAddress() {
        val query = value.trim()
        if (!enabled || lookingUp || selected != null || query.length < 3) {
            return
        }
        focusManager.clearFocus()
        keyboardController?.hide()
        // Setting lookingUp disables the inner field. That changes its effect key, which clears
        // any suggestions and pending debounce while this lookup runs.
        lookingUp = true
        lookupFeedback = null
        scope.launch {
            try {
                // A failing device geocoder falls back to the server lookup.
                val nativeMatches = try {
                    lookupAddressSuggestions(context, query)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    emptyList()
                }
                // Takes the first device match, or the first one with completeStreetAddress when
                // that is required. Only when no such match exists does it query the API, and the
                // API result must pass the same check.
                val resolved = nativeMatches
                    .firstOrNull { !requireStreetAddress || it.completeStreetAddress }
                    ?: api.findAddress(query)
                        ?.takeIf { !requireStreetAddress || it.completeStreetAddress }
                if (resolved == null) {
                    lookupFeedback = UiFeedback.error(
                        if (requireStreetAddress) {
                            "Enter the street address, city, state, and ZIP code."
                        } else {
                            "Address not found. Add the city and state, then search again."
                        },
                    )
                } else {
                    // A null result shows an error message instead. A non-null result goes
                    // straight to the caller without showing any suggestions.
                    onSelected(resolved)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Reached when the API call throws, because device geocoder failures were already
                // turned into an empty list above.
                lookupFeedback = UiFeedback.error("Address search is unavailable. Please try again.")
            } finally {
                lookingUp = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
        // The wrapped callbacks clear this field's lookup error whenever the text changes or a
        // suggestion is picked.
        AddressAutocompleteField(
            value = value,
            onValueChange = {
                lookupFeedback = null
                onValueChange(it)
            },
            selected = selected,
            onSelected = {
                lookupFeedback = null
                onSelected(it)
            },
            enabled = enabled && !lookingUp,
            label = label,
            requireStreetAddress = requireStreetAddress,
            onSearch = ::lookupAddress,
        )
        if (selected == null) {
            BrandOutlinedButton(
                onClick = { lookupAddress() },
                enabled = enabled && !lookingUp && value.trim().length >= 3,
            ) {
                Text(if (lookingUp) "Searching…" else "Search")
            }
        } else {
            // Edit sends an empty string through onValueChange. The selected value itself is not
            // changed here.
            BrandTextButton(
                onClick = {
                    lookupFeedback = null
                    onValueChange("")
                },
                enabled = enabled,
            ) {
                Text("Edit")
            }
        }
        FeedbackMessage(lookupFeedback)
    }
}

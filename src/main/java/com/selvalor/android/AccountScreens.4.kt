/*
 * Renders the host address step of the listing form. Typing in the address field clears any chosen
 * selection. Picking a suggestion stores it and increments a camera revision counter. The map
 * preview appears only while a selection exists. With a non-blank Maps key, an interactive map
 * moves its camera whenever the revision differs from the caller-owned applied revision; otherwise
 * a static map is shown. Map taps replace only the selection's coordinates. Continue hands the
 * current selection to the caller.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.selvalor.android.core.SelvaLorApi

// Content of the host entry form: the address field, the map preview and the continue button.
// The form state is owned by the host entry screen and passed in.
@Composable
private fun ColumnScope.HostEntryContent(
    api: SelvaLorApi,
    addressState: MutableState<String>,
    selectedAddressState: MutableState<AddressSelection?>,
    cameraRevisionState: MutableIntState,
    pricing: String,
    onContinue: (AddressSelection) -> Unit,
    appliedCameraRevisionState: MutableIntState,
) {
    BrandReadingPanel {
        Text(
            text = if (pricing == "one_time") {
                "Choose the spot location. SelvaLor reviews your listing before publication."
            } else {
                "Choose the address of the parking space you have permission to rent."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Typing sets the selection to null, so Continue can't submit coordinates that no longer match
    // the text. Choosing a suggestion overwrites the text with its label and bumps the revision so
    // the camera follows. Every pricing other than "one_time" requires a premise address.
    HostAddressField(
        api = api,
        value = addressState.value,
        onValueChange = {
            addressState.value = it
            selectedAddressState.value = null
        },
        selectedAddress = selectedAddressState.value,
        onAddressSelected = {
            selectedAddressState.value = it
            addressState.value = it.label
            cameraRevisionState.intValue += 1
        },
        label = if (pricing == "one_time") "Spot location or ZIP code" else "Property address",
        requirePremiseAddress = pricing != "one_time",
    )
    // The preview, including its remembered camera and marker states, is composed only while a
    // selection is non-null, so typing drops those states until a new suggestion is picked.
    selectedAddressState.value?.let { selection ->
        if (BuildConfig.MAPS_API_KEY.isNotBlank()) {
            val markerIcon = rememberSelvaLorMapPin()
            val selectedLocation = LatLng(selection.latitude, selection.longitude)
            // The initial position is used only when this state is first created; later selections
            // reach the camera through the revision effect below.
            val cameraPositionState = rememberCameraPositionState {
                position = CameraPosition.fromLatLngZoom(selectedLocation, 17f)
            }
            // remember keeps the first MarkerState, so the effect below pushes each new
            // selectedLocation into it, such as after a map tap.
            val markerState = remember { MarkerState(selectedLocation) }
            LaunchedEffect(selectedLocation) {
                markerState.position = selectedLocation
            }
            // Example: with revision 2 already applied, picking another address makes it 3, so the
            // camera animates for 650 ms and applied becomes 3. If the effect is cancelled
            // mid-animation, applied stays 2 and the next run animates again. Map taps leave the
            // revision unchanged, so the marker moves but the camera does not.
            LaunchedEffect(cameraRevisionState.intValue) {
                if (cameraRevisionState.intValue != appliedCameraRevisionState.intValue) {
                    cameraPositionState.animate(
                        CameraUpdateFactory.newLatLngZoom(
                            selectedLocation,
                            17f,
                        ),
                        durationMs = 650,
                    )
                    appliedCameraRevisionState.intValue = cameraRevisionState.intValue
                }
            }
            GoogleMap(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                cameraPositionState = cameraPositionState,
                uiSettings = MapUiSettings(
                    zoomControlsEnabled = false,
                    mapToolbarEnabled = false,
                ),
                onMapClick = { point ->
                    selectedAddressState.value = selection.copy(
                        latitude = point.latitude,
                        longitude = point.longitude,
                    )
                },
            ) {
                Marker(
                    state = markerState,
                    title = "Property position",
                    icon = markerIcon,
                )
            }
        } else {
            // Without a Maps key, this map reports taps the same way but has no camera revision
            // handling.
            StaticParkingMap(
                latitude = selection.latitude,
                longitude = selection.longitude,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                zoom = 17,
                onPositionSelected = { latitude, longitude ->
                    selectedAddressState.value = selection.copy(
                        latitude = latitude,
                        longitude = longitude,
                    )
                },
            )
        }
        Text(
            text = "Tap the map to adjust the spot location.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The null check in onClick repeats the enabled condition, so onContinue only ever receives a
    // non-null selection.
    BrandButton(
        onClick = {
            selectedAddressState.value?.let(onContinue)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = selectedAddressState.value != null,
    ) { Text("Continue") }
}

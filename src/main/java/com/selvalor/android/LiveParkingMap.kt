/*
 * The parking map of the Find, host and one-time screens. With a Maps key in BuildConfig it is the
 * Google map from maps-compose: the camera on the given point, the branded centre pin with its
 * search radius, and one price marker per point of listings. Without a key it falls back to
 * StaticParkingMap, which draws the same pins itself. When the caller asks for a sheet backdrop,
 * the Google map hands a snapshot of the strip under the sheet to onCaptureBackdrop each time
 * the camera comes to rest.
 */
package com.selvalor.android

import android.graphics.Bitmap
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapEffect
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.MapsComposeExperimentalApi

/** Until a place is chosen the map shows the continental US from far out, without a centre pin. */
private const val DEFAULT_LATITUDE = 39.5
private const val DEFAULT_LONGITUDE = -98.35

@OptIn(MapsComposeExperimentalApi::class)
@Composable
internal fun LiveParkingMap(
    latitude: Double?,
    longitude: Double?,
    modifier: Modifier = Modifier,
    listings: List<ParkingMapListing> = emptyList(),
    onPinClick: (List<ParkingMapListing>) -> Unit = {},
    centerPinTitle: String? = null,
    interactive: Boolean = true,
    showCenterRadiusPin: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(),
    onCaptureBackdrop: ((Bitmap) -> Unit)? = null,
) {
    val located = latitude != null && longitude != null
    val centerLatitude = latitude ?: DEFAULT_LATITUDE
    val centerLongitude = longitude ?: DEFAULT_LONGITUDE
    val zoom = if (located) 15 else 3
    if (BuildConfig.MAPS_API_KEY.isBlank()) {
        // The padded part lies under the caller's sheet, so the keyless map keeps to the rest.
        StaticParkingMap(
            latitude = centerLatitude,
            longitude = centerLongitude,
            modifier = modifier.padding(contentPadding),
            zoom = zoom,
            listings = listings,
            onPinClick = onPinClick,
            centerPinTitle = centerPinTitle.takeIf { located },
            showCenterRadiusPin = showCenterRadiusPin && located,
        )
        return
    }
    val center = LatLng(centerLatitude, centerLongitude)
    val camera = rememberSaveable(saver = CameraPositionState.Saver, init = CameraPositionStateInit {
        position = CameraPosition.fromLatLngZoom(center, zoom.toFloat())
    })
    // A new search point moves the camera and the centre pin there.
    val centerMarker = remember { MarkerState(center) }
    LaunchedEffect(center, zoom) {
        updateMarkerPosition(centerMarker, center)
        camera.animate(CameraUpdateFactory.newLatLngZoom(center, zoom.toFloat()))
    }
    val pinIcon = rememberSelvaLorMapPin()
    val view = LocalView.current
    val coveredPixels = with(LocalDensity.current) { contentPadding.calculateBottomPadding().roundToPx() }
    // refreshBackdrop clears with null first; only real snapshots reach the caller.
    val updateBackdrop = rememberUpdatedState(onCaptureBackdrop?.let { capture -> { bitmap: Bitmap? -> bitmap?.let(capture); Unit } })
    GoogleMap(
        modifier = modifier,
        cameraPositionState = camera,
        contentPadding = contentPadding,
        uiSettings = MapUiSettings(
            mapToolbarEnabled = false,
            zoomControlsEnabled = false,
            rotationGesturesEnabled = false,
            tiltGesturesEnabled = false,
            scrollGesturesEnabled = interactive,
            zoomGesturesEnabled = interactive,
        ),
    ) {
        if (located) {
            Marker(state = centerMarker, title = centerPinTitle, icon = pinIcon)
            if (showCenterRadiusPin) {
                Circle(center = center, radius = SEARCH_RADIUS_METERS, strokeWidth = 2f)
            }
        }
        parkingMapPinGroups(listings).forEach { group ->
            val first = group.first()
            key(first.id) {
                val state = remember { MarkerState(LatLng(first.latitude, first.longitude)) }
                val label = parkingMapPinLabel(group)
                MarkerComposable(label, state = state, title = first.title, onClick = { onPinClick(group); true }) {
                    ParkingPricePin(label)
                }
            }
        }
        if (onCaptureBackdrop != null && coveredPixels > 0) {
            // Runs again whenever the camera starts or stops moving; a moving camera only clears.
            MapEffect(camera.isMoving, coveredPixels) { map ->
                refreshBackdrop(map, camera, view, updateBackdrop, coveredPixels)
            }
        }
    }
}

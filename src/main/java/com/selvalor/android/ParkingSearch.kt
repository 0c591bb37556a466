/*
 * The Find tab's search, shared by the map home, the time step, the results, the spot detail and
 * the booking page. ParkingSearchState keeps where (the typed address, the picked selection, the
 * centre, its area label and whether it is the device's location) and when (period, arrival,
 * hourly length or end date, quick preset), and survives recreation through its saver.
 * ParkingSearch adds what the pages do with it: look up a typed address (the device geocoder, then
 * POST /v1/geocoding/find), centre on the device's location after the permission prompt, search
 * (GET /v1/spots with all its cursor pages, tagged through LatestSearchRequest so only the newest
 * answer lands) and open a spot (GET /v1/spots/{id}). The work runs in the app shell's scope, so
 * switching pages does not cancel it.
 */
package com.selvalor.android

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.selvalor.android.core.SearchDuration
import com.selvalor.android.core.SpotPublic
import com.selvalor.android.core.StartTimePolicy
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class ParkingSearchState {
    var address by mutableStateOf("")
    var addressSelection by mutableStateOf<AddressSelection?>(null)
    var latitude by mutableStateOf<Double?>(null)
    var longitude by mutableStateOf<Double?>(null)
    var area by mutableStateOf("")
    var showCurrentLocation by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var period by mutableStateOf("hour")
    var startsAt by mutableStateOf(StartTimePolicy.nextQuarterHour(Instant.now()))
    var hourlyDurationText by mutableStateOf("120")
    var calendarEndDate by mutableStateOf(LocalDate.now().plusDays(1))
    var selectedPreset by mutableStateOf<String?>("now")

    /** The length as ParkingTimeControls reads it: minutes when hourly, otherwise the days up to the end date. */
    val duration: SearchDuration
        get() = SearchDuration(
            period,
            if (period == "hour") hourlyDurationText
            else SearchDuration.calendarDays(startsAt.atZone(ZoneId.systemDefault()).toLocalDate(), calendarEndDate)?.toString() ?: "",
        )

    /** A place is set and, unless one-time offers are wanted, the length and the arrival pass their checks. */
    fun canSearch(now: Instant): Boolean = latitude != null && longitude != null &&
        (period == "one_time" || duration.let { it.value != null && it.startError(now, startsAt) == null })

    companion object {
        /** The running flag is not kept: a search does not outlive the process. */
        val Saver = listSaver<ParkingSearchState, Any?>(
            save = { state ->
                listOf(
                    state.address, nullableAddressSelectionSaver.run { save(state.addressSelection) },
                    state.latitude, state.longitude, state.area, state.showCurrentLocation, state.period,
                    state.startsAt, state.hourlyDurationText, state.calendarEndDate, state.selectedPreset,
                )
            },
            restore = { saved ->
                ParkingSearchState().apply {
                    address = saved[0] as String
                    @Suppress("UNCHECKED_CAST")
                    addressSelection = nullableAddressSelectionSaver.restore(saved[1] as List<String>)
                    latitude = saved[2] as Double?
                    longitude = saved[3] as Double?
                    area = saved[4] as String
                    showCurrentLocation = saved[5] as Boolean
                    period = saved[6] as String
                    startsAt = saved[7] as Instant
                    hourlyDurationText = saved[8] as String
                    calendarEndDate = saved[9] as LocalDate
                    selectedPreset = saved[10] as String?
                }
            },
        )
    }
}

private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

internal class ParkingSearch(
    val state: ParkingSearchState,
    val vm: MainSessionViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    val page: MutableState<Page>,
    val message: MutableState<UiFeedback?>,
    private val oneTimeEntry: MutableState<String>,
    private val oneTimeLocation: MutableState<Location?>,
    private val oneTimeArea: MutableState<String?>,
) {
    /** Opens the system prompt; set by rememberParkingSearch once its launcher exists. */
    var requestLocationPermission: () -> Unit = {}

    /** Typing starts a new address: the picked one no longer applies, the centre stays until another is found. */
    fun changeAddress(text: String) {
        state.address = text
        state.addressSelection = null
    }

    fun selectAddress(selection: AddressSelection) {
        state.addressSelection = selection
        state.address = selection.label
        state.latitude = selection.latitude
        state.longitude = selection.longitude
        state.area = selection.label
        state.showCurrentLocation = false
        message.value = null
        // A place chosen on the map home leads on to choosing the time.
        if (page.value == Page.DISCOVER) page.value = Page.WHEN
    }

    /** The search card's Search: looks the typed address up unless a suggestion was picked. */
    fun searchAddress() {
        scope.launch {
            if (resolveAddress() && page.value == Page.DISCOVER) page.value = Page.WHEN
        }
    }

    /** "Search spots" on the change-search page: a newly typed address is looked up first. */
    fun searchTypedAddressThenFind() {
        scope.launch {
            if (state.address.isBlank() || resolveAddress()) findParking()
        }
    }

    /** True once the typed address stands for a place; otherwise the reason is in message. */
    private suspend fun resolveAddress(): Boolean {
        if (state.addressSelection != null) return true
        val query = state.address.trim()
        if (query.length < 3) {
            message.value = UiFeedback.error("Type at least 3 characters of the address.")
            return false
        }
        state.loading = true
        return try {
            // A failing device geocoder counts as no match, so the server is asked next.
            val found = try {
                geocodeAddress(context, query)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            } ?: vm.api.findAddress(query)
            if (found == null) {
                message.value = UiFeedback.error("No matching addresses. Add a city or ZIP code.")
            } else {
                selectAddress(found)
            }
            found != null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            message.value = UiFeedback.error("Address search is unavailable. Please try again.")
            false
        } finally {
            state.loading = false
        }
    }

    /** One-time parking leads to the one-time offers around the place; other periods search spots. */
    fun findParking() {
        val latitude = state.latitude
        val longitude = state.longitude
        if (latitude == null || longitude == null) {
            message.value = UiFeedback.error("Search or select a location first.")
            return
        }
        if (state.period == "one_time") {
            oneTimeLocation.value = Location("search").apply {
                this.latitude = latitude
                this.longitude = longitude
            }
            oneTimeArea.value = state.area
            oneTimeEntry.value = "browse"
            page.value = Page.PUBLIC
            return
        }
        val period = state.period
        val startsAt = state.startsAt
        val length = state.duration.value ?: 0
        val request = vm.latestSearch.begin()
        state.loading = true
        message.value = null
        page.value = Page.RESULTS
        scope.launch {
            try {
                val found = if (period == "hour") {
                    vm.api.search(latitude, longitude, period, startsAt, length)
                } else {
                    vm.api.search(latitude, longitude, period, startsAt, 0, length)
                }
                // An older search that answers late changes nothing.
                if (vm.latestSearch.complete(request, found.size)) {
                    vm.spots = found
                    if (found.isEmpty()) message.value = UiFeedback.info("No available parking found for this area and time.")
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                if (vm.latestSearch.isCurrent(request)) {
                    vm.spots = emptyList()
                    message.value = UiFeedback.error("Could not load parking. Check your connection and try again.")
                }
            } finally {
                if (vm.latestSearch.isCurrent(request)) state.loading = false
            }
        }
    }

    fun openSpot(spot: SpotPublic) {
        scope.launch {
            try {
                val detail = vm.api.spotDetail(spot.id)
                vm.selectedSpot = spot
                vm.selectedDetail = detail
                page.value = Page.DETAIL
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                message.value = UiFeedback.error("Could not load this space. Try again.")
            }
        }
    }

    /** Centres the search on the device; without the permission, asks for it first and carries on from the answer. */
    fun nearMe(searchAfterLocate: Boolean) {
        if (LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            locate(searchAfterLocate)
        } else {
            vm.pendingLocationPermission = PendingLocationPermission(searchAfterLocate)
            requestLocationPermission()
        }
    }

    /** Coarse location is enough, so either grant counts. */
    fun onLocationPermissionResult(granted: Boolean) {
        val pending = vm.pendingLocationPermission ?: return
        vm.pendingLocationPermission = null
        if (granted) {
            locate(pending.searchAfterLocate)
        } else {
            message.value = UiFeedback.error("Location permission is off. Search for an address instead.")
        }
    }

    private fun locate(searchAfterLocate: Boolean) {
        state.loading = true
        scope.launch {
            val location = try {
                deviceLocation(context)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
            state.loading = false
            if (location == null) {
                message.value = UiFeedback.error("Your location is unavailable. Search for an address instead.")
                return@launch
            }
            state.latitude = location.latitude
            state.longitude = location.longitude
            state.address = ""
            state.addressSelection = null
            state.area = "Near me"
            state.showCurrentLocation = true
            message.value = null
            if (searchAfterLocate) findParking() else if (page.value == Page.DISCOVER) page.value = Page.WHEN
        }
    }
}

/**
 * The newest last known fix of the enabled providers, or else the next fix of the first of them,
 * waiting at most 15 s. Null when no provider is enabled or none answers.
 */
@SuppressLint("MissingPermission")
internal suspend fun deviceLocation(context: Context): Location? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    val providers = manager.getProviders(true)
    providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { return it }
    val provider = providers.firstOrNull() ?: return null
    return withTimeoutOrNull(15_000L) {
        suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) {
                continuation.resume(it)
            }
        }
    }
}

@Composable
internal fun rememberParkingSearch(
    vm: MainSessionViewModel,
    page: MutableState<Page>,
    message: MutableState<UiFeedback?>,
    oneTimeEntry: MutableState<String>,
    oneTimeLocation: MutableState<Location?>,
    oneTimeArea: MutableState<String?>,
): ParkingSearch {
    val state = rememberSaveable(saver = ParkingSearchState.Saver) { ParkingSearchState() }
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val search = remember(state, scope) {
        ParkingSearch(state, vm, context, scope, page, message, oneTimeEntry, oneTimeLocation, oneTimeArea)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        search.onLocationPermissionResult(grants.values.any { it })
    }
    search.requestLocationPermission = { permission.launch(LOCATION_PERMISSIONS) }
    return search
}

/**
 * Page.DISCOVER, Page.WHEN and Page.RESULTS: the map home with its time step and results. After a
 * search that found nothing, the time step becomes the change-search form.
 */
@Composable
internal fun ParkingSearchPage(search: ParkingSearch, current: Page) {
    val state = search.state
    // Results step back to the time step, and the time step to the map.
    BackHandler(enabled = current != Page.DISCOVER) {
        search.page.value = if (current == Page.RESULTS) Page.WHEN else Page.DISCOVER
    }
    val timeControls: @Composable () -> Unit = {
        ParkingTimeControls(
            period = state.period,
            startsAt = state.startsAt,
            hourlyDurationText = state.hourlyDurationText,
            calendarEndDate = state.calendarEndDate,
            onPeriodChange = { state.period = it },
            onStartChange = { state.startsAt = it },
            onDurationChange = { state.hourlyDurationText = it },
            onEndDateChange = { state.calendarEndDate = it },
            onError = { text -> search.message.value = text.takeIf(String::isNotBlank)?.let(UiFeedback::error) },
            onPresetSelected = { state.selectedPreset = it },
            selectedPreset = state.selectedPreset,
        )
    }
    val message = search.message.value
    if (current == Page.WHEN && search.vm.latestSearch.hasEmptyResult()) {
        // The form is taller than a phone screen once the time controls are open.
        Box(Modifier.verticalScroll(rememberScrollState())) {
            EmptyParkingSearchControls(
                address = state.address,
                locationLabel = state.area,
                loading = state.loading,
                canSearch = state.canSearch(Instant.now()) || (state.address.isNotBlank() && state.addressSelection == null),
                emptyResult = search.vm.latestSearch.hasEmptyResult(),
                message = message?.text.orEmpty(),
                onAddressChange = search::changeAddress,
                onNearMe = { search.nearMe(searchAfterLocate = true) },
                onSearch = search::searchTypedAddressThenFind,
                messageKind = message?.kind,
                timeControls = timeControls,
            )
        }
    } else {
        ParkingMapHome(
            address = state.address,
            onAddressChange = search::changeAddress,
            onAddressSelected = search::selectAddress,
            onSearchAddress = search::searchAddress,
            onNearMe = { search.nearMe(searchAfterLocate = false) },
            latitude = state.latitude,
            longitude = state.longitude,
            area = state.area,
            showCurrentLocation = state.showCurrentLocation,
            spots = search.vm.spots,
            loading = state.loading,
            message = message,
            showResults = current == Page.RESULTS,
            expandTime = current == Page.WHEN,
            searchEnabled = state.canSearch(Instant.now()),
            onFindParking = search::findParking,
            onOpenSpot = search::openSpot,
            onHost = { search.page.value = Page.HOST },
            addressSelection = state.addressSelection,
            timeControls = { timeControls() },
        )
    }
}

/** Page.DETAIL: the opened spot; booking goes on with it on Page.BOOK. */
@Composable
internal fun SpotDetailPage(search: ParkingSearch) {
    val spot = search.vm.selectedSpot
    val detail = search.vm.selectedDetail
    BackHandler { search.page.value = Page.RESULTS }
    if (spot == null || detail == null) {
        // A spot dropped by a sign-out or a new process leaves nothing to show.
        LaunchedEffect(Unit) { search.page.value = Page.RESULTS }
        return
    }
    SpotDetailScreen(
        spot = spot,
        detail = detail,
        period = search.state.period,
        onBack = { search.page.value = Page.RESULTS },
        onBook = { search.page.value = Page.BOOK },
    )
}

/*
 * Validates the host's address form, creates a property through the API, then resets the form and
 * calls refresh. Every input and UI flag is a Compose MutableState that the function reads and
 * writes in place. busy stays true for the whole run and is cleared in finally, even on
 * cancellation. Failures show feedback at the address form, and success shows it at the top.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PropertyInput
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun hostManagerSaveProperty(
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    timeZone: MutableState<String>,
    selectedAddress: MutableState<AddressSelection?>,
    city: MutableState<String>,
    state: MutableState<String>,
    postalCode: MutableState<String>,
    authority: MutableState<Boolean>,
    address: MutableState<String>,
    timeZoneMenuExpanded: MutableState<Boolean>,
    zoneConfirmed: MutableState<Boolean>,
    addAddressExpanded: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    refreshing: MutableState<Boolean>,
    properties: MutableState<List<JSONObject>>,
    spots: MutableState<List<JSONObject>>,
    loaded: MutableState<Boolean>,
) {
    busy.value = true
    try {
        // Only zones listed in usPropertyTimeZoneChoices pass. This require and the requireNotNull
        // below throw IllegalArgumentException, which is shown as the incomplete-address message.
        require(usPropertyTimeZoneChoices.any { it.first == timeZone.value })
        // For an unknown id, ZoneId.of throws DateTimeException, not IllegalArgumentException, so
        // that case gets the generic could-not-save message.
        ZoneId.of(timeZone.value)
        val selection = requireNotNull(selectedAddress.value)
        val input = PropertyInput(selection.streetAddress, city.value, state.value, postalCode.value, timeZone.value, authority.value)
        api.createProperty(input)
        address.value = ""
        selectedAddress.value = null
        city.value = ""
        state.value = ""
        postalCode.value = ""
        timeZone.value = suggestedUsPropertyTimeZone(ZoneId.systemDefault().id) ?: ""
        timeZoneMenuExpanded.value = false
        zoneConfirmed.value = false
        authority.value = false
        addAddressExpanded.value = false
        showFeedback(message, feedbackAnchorName, UiFeedback.success("Property draft saved. Address review is required before publication."), HostFeedbackAnchor.TOP)
        // refresh runs inside the try, so an exception from it is handled by the same catches as a
        // failed save.
        hostManagerRefresh(api, refreshing, properties, spots, message, feedbackAnchorName, loaded)
    } catch(error: ApiRequestException) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error(error.problem.message), HostFeedbackAnchor.ADDRESS_FORM)
    } catch(error: CancellationException) {
        // Rethrown so coroutine cancellation propagates. This catch must stay above the generic
        // Exception catch.
        throw error
    } catch(_: IllegalArgumentException) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error("Enter a complete U.S. address, valid time zone, and confirm your authority."), HostFeedbackAnchor.ADDRESS_FORM)
    } catch(_: Exception) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error("Could not save property. Try again."), HostFeedbackAnchor.ADDRESS_FORM)
    } finally {
        busy.value = false
    }
}

/** The U.S. time zones a property can use, as (zone id, label) pairs. */
internal val usPropertyTimeZoneChoices: List<Pair<String, String>> = listOf(
    "America/New_York" to "Eastern",
    "America/Chicago" to "Central",
    "America/Denver" to "Mountain",
    "America/Phoenix" to "Arizona",
    "America/Los_Angeles" to "Pacific",
    "America/Anchorage" to "Alaska",
    "Pacific/Honolulu" to "Hawaii",
)

/** The device zone when it is one of the choices, otherwise null so the host has to pick one. */
internal fun suggestedUsPropertyTimeZone(zoneId: String): String? =
    usPropertyTimeZoneChoices.firstOrNull { it.first == zoneId }?.first

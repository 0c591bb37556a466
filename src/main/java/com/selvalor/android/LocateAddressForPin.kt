/*
 * Looks up a host's property in the loaded list, geocodes its stored address and writes the result
 * into the pin editor as an unconfirmed draft. The busy flag brackets the lookup. The selection is
 * rechecked after the network call, so a late answer never overwrites another property's editor.
 * Every outcome reports through showFeedback at the public pin anchor.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Geocodes the private address only to help the host place the exact map point. */
internal suspend fun locateAddressForPin(
    context: Context,
    propertyId: String,
    propertiesState: MutableState<List<JSONObject>>,
    messageState: MutableState<UiFeedback?>,
    feedbackAnchorNameState: MutableState<String>,
    busyState: MutableState<Boolean>,
    selectedPropertyIdState: MutableState<String?>,
    selectedSpotIdState: MutableState<String?>,
    pinLatitudeState: MutableState<String>,
    pinLongitudeState: MutableState<String>,
    pinConfirmedState: MutableState<Boolean>,
    pinLocateRevisionState: MutableIntState,
) {
    // Matches on the id field. A missing property returns before busy is set, so that path needs
    // no finally.
    val property = propertiesState.value.firstOrNull {
        it.optString("id") == propertyId
    }
    if (property == null) {
        showFeedback(
            messageState,
            feedbackAnchorNameState,
            UiFeedback.error("Property could not be found. Refresh your properties."),
            HostFeedbackAnchor.PUBLIC_PIN,
        )
        return
    }
    // Set before the try so the finally always clears it, however the lookup ends.
    busyState.value = true
    try {
        // Joins exact address, city, state code and postal code with single spaces, in that order,
        // into one free-text query.
        val addressQuery = listOf(
            property.optString("exact_address"),
            property.optString("city"),
            property.optString("state_code"),
            property.optString("postal_code"),
        ).joinToString(" ")
        val location = lookupAddressSuggestions(context, addressQuery).firstOrNull()
        // Ignore the result if the host switched to another property or spot meanwhile.
        if (!hostEditorResultMatches(
                requestedPropertyId = propertyId,
                completedPropertyId = null,
                selectedPropertyId = selectedPropertyIdState.value,
                selectedSpotId = selectedSpotIdState.value,
            )
        ) {
            // Returns without feedback, and the finally still clears busy.
            return
        }
        if (location == null) {
            showFeedback(
                messageState,
                feedbackAnchorNameState,
                UiFeedback.error(
                    "Could not locate this address. Check the saved address and try again.",
                ),
                HostFeedbackAnchor.PUBLIC_PIN,
            )
        } else {
            pinLatitudeState.value = location.latitude.toString()
            pinLongitudeState.value = location.longitude.toString()
            // A geocoded point is approximate, so any earlier confirmation is dropped and the host
            // must confirm again.
            pinConfirmedState.value = false
            // Moving from 3 to 4 gives observers a changed value even when the same address yields
            // identical coordinates twice.
            pinLocateRevisionState.intValue = pinLocateRevisionState.intValue + 1
            showFeedback(
                messageState,
                feedbackAnchorNameState,
                UiFeedback.warning(
                    "Address located approximately. Adjust the point to the exact " +
                        "driveway before confirming.",
                ),
                HostFeedbackAnchor.PUBLIC_PIN,
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a lookup
        // failure below.
        throw cancelled
    } catch (_: Exception) {
        // Only the property id is compared here, not the spot, so the failure still shows if the
        // host changed spot within the same property.
        if (selectedPropertyIdState.value == propertyId) {
            showFeedback(
                messageState,
                feedbackAnchorNameState,
                UiFeedback.error("Address lookup is unavailable. Please try again later."),
                HostFeedbackAnchor.PUBLIC_PIN,
            )
        }
    } finally {
        busyState.value = false
    }
}

/*
 * Builds a pin input from the editor's coordinate strings and confirmation flag and sends it with
 * confirmPublicPin. On success it reports the save, clears the confirmation and reloads properties
 * and spots through refreshHostManager. Failures are split by kind: server errors show their own
 * problem message, cancellation propagates, and any other exception gets a prompt to pick and
 * confirm the point.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PropertyPinInput
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Saves the exact public pin and reloads host data after success. */
internal suspend fun savePublicPinAndRefresh(
    api: SelvaLorApi,
    propertyId: String,
    busyState: MutableState<Boolean>,
    pinLatitudeState: MutableState<String>,
    pinLongitudeState: MutableState<String>,
    pinConfirmedState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>,
    feedbackAnchorNameState: MutableState<String>,
    refreshingState: MutableState<Boolean>,
    propertiesState: MutableState<List<JSONObject>>,
    spotsState: MutableState<List<JSONObject>>,
    loadedState: MutableState<Boolean>,
) {
    // Set before the try so the finally clears it on success, error or cancellation.
    busyState.value = true
    try {
        val input = PropertyPinInput(
            latitude = pinLatitudeState.value.toDouble(),
            longitude = pinLongitudeState.value.toDouble(),
            confirmedAccurate = pinConfirmedState.value,
        )
        api.confirmPublicPin(propertyId, input)
        showFeedback(
            messageState,
            feedbackAnchorNameState,
            UiFeedback.success(
                "Public pin saved for SelvaLor review. Its exact position is visible " +
                    "to everyone if published.",
            ),
            HostFeedbackAnchor.PUBLIC_PIN,
        )
        // Cleared after a successful save so the next save needs a fresh confirmation.
        pinConfirmedState.value = false
        refreshHostManager(
            api,
            refreshingState,
            propertiesState,
            spotsState,
            messageState,
            feedbackAnchorNameState,
            loadedState,
        )
    } catch (error: ApiRequestException) {
        // This clause precedes the general Exception clause, so the server's problem message wins
        // over the generic prompt.
        showFeedback(
            messageState,
            feedbackAnchorNameState,
            UiFeedback.error(error.problem.message),
            HostFeedbackAnchor.PUBLIC_PIN,
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so cancelling the coroutine is not shown as a failed save.
        throw cancelled
    } catch (_: Exception) {
        // Unparsable coordinates and other local failures land here.
        showFeedback(
            messageState,
            feedbackAnchorNameState,
            UiFeedback.error(
                "Choose the exact driveway point on the map and confirm it.",
            ),
            HostFeedbackAnchor.PUBLIC_PIN,
        )
    } finally {
        // Runs last on every path, including after the refresh, so the busy flag covers both the
        // save and the reload.
        busyState.value = false
    }
}

/*
 * Reads the payout account's status and then refreshes the host manager state, holding a busy flag
 * throughout and turning failures into error feedback.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun checkPayoutReadiness(
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    payoutStatus: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    properties: MutableState<List<JSONObject>>,
    spots: MutableState<List<JSONObject>>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    // Set before any network call; the finally block clears it on every exit, including
    // cancellation.
    busy.value = true
    try {
        val payout = api.payoutAccount()
        payoutStatus.value = payout.getString("status")
        // Runs only after the status is stored; a failure in either call skips the rest.
        hostManagerRefresh(api, refreshing, properties, spots, message, feedbackAnchorName, loaded)
    } catch (error: ApiRequestException) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error(error.problem.message))
    } catch (error: CancellationException) {
        // Rethrown before the generic Exception catch, so cancellation is not shown as an error.
        throw error
    } catch (_: Exception) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error("Could not check payout readiness."))
    } finally {
        busy.value = false
    }
}

/*
 * Passes its state holders unchanged and in the same order to hostManagerRefresh, as a separate
 * internal entry point, and holds hostManagerRefresh, which reloads the host's properties and spots.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Callers get back whatever hostManagerRefresh returns.
 */
internal suspend fun refreshHostManager(
    api: SelvaLorApi,
    refreshing: MutableState<Boolean>,
    properties: MutableState<List<JSONObject>>,
    spots: MutableState<List<JSONObject>>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    loaded: MutableState<Boolean>,
) = hostManagerRefresh(api, refreshing, properties, spots, message, feedbackAnchorName, loaded)

/**
 * Reloads the host's properties and spots, following every page of both lists. The lists are
 * replaced only when both loads succeed, and loaded turns true after the first success. Failures
 * show as feedback at the top; cancellation propagates.
 */
internal suspend fun hostManagerRefresh(
    api: SelvaLorApi,
    refreshing: MutableState<Boolean>,
    properties: MutableState<List<JSONObject>>,
    spots: MutableState<List<JSONObject>>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        val loadedProperties = api.hostProperties()
        val loadedSpots = api.hostSpots()
        properties.value = loadedProperties
        spots.value = loadedSpots
        loaded.value = true
    } catch (error: ApiRequestException) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error(error.problem.message))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error("Could not load your parking spaces. Try again."))
    } finally {
        refreshing.value = false
    }
}

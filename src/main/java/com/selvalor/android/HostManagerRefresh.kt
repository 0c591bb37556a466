/*
 * Passes its state holders unchanged and in the same order to hostManagerRefresh, as a separate
 * internal entry point.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi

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

/*
 * Reloads host data by passing every state holder unchanged to hostManagerRefresh.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi

import org.json.JSONObject

/**
 * The result type is inferred from hostManagerRefresh.
 */
private suspend fun refreshHostData(
    api: SelvaLorApi,
    refreshing: MutableState<Boolean>,
    properties: MutableState<List<JSONObject>>,
    spots: MutableState<List<JSONObject>>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    loaded: MutableState<Boolean>,
) = hostManagerRefresh(api, refreshing, properties, spots, message, feedbackAnchorName, loaded)

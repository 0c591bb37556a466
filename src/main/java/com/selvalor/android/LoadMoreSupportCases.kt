/*
 * Loads the next page of support cases, starting from the stored cursor.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun loadMoreSupportCases(api: SelvaLorApi, cases: MutableState<List<JSONObject>>, cursor: MutableState<String?>, message: MutableState<UiFeedback?>) {
    try {
        loadSupportCases(api, cases, cursor, cursor.value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = UiFeedback.error("Could not load more cases.")
    }
}

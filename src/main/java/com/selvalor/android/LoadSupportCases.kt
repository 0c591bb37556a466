/*
 * Loads one page of the driver's support cases. Without a cursor the first page replaces the
 * list; with one, the page is appended and a case already listed keeps its first copy. The
 * stored cursor becomes the page's next_cursor, or null on the last page. Failures are thrown to
 * the caller, which picks the message.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import org.json.JSONObject

internal suspend fun loadSupportCases(
    api: SelvaLorApi,
    cases: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    next: String? = null,
) {
    val page = api.supportCases(next)
    val items = page.getJSONArray("items")
    val incoming = (0 until items.length()).map { items.getJSONObject(it) }
    val current = if (next == null) emptyList() else cases.value
    cases.value = (current + incoming).distinctBy { it.getString("id") }
    // A missing key gives "" and a JSON null gives "null"; both end the paging.
    cursor.value = page.optString("next_cursor").takeIf { it.isNotBlank() && it != "null" }
}

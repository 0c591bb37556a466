/*
 * Turns one raw JSON page into its item objects and an optional cursor for the next page.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class HostCollectionPage(
    val items: List<JSONObject>,
    val nextCursor: String?,
) {
    companion object {
        /**
         * Throws JSONException if items is missing or holds a non-object entry, and keeps item
         * order.
         */
        fun decode(raw: String): HostCollectionPage {
            val root = JSONObject(raw)
            val values = root.getJSONArray("items")
            // A blank cursor means there is no next page.
            val nextCursor = if (root.isNull("next_cursor")) null else root.getString("next_cursor").takeIf(String::isNotBlank)
            val items = buildList {
                for (index in 0 until values.length()) {
                    add(values.getJSONObject(index))
                }
            }
            return HostCollectionPage(items = items, nextCursor = nextCursor)
        }
    }
}

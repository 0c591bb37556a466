/*
 * Turns an index into key(items[index]). An index outside items throws.
 */
package com.selvalor.android

import org.json.JSONObject

class HostManagerItemsKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}

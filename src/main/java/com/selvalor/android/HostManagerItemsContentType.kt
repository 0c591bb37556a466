/*
 * Turns an index into contentType(items[index]), which may be null. An index outside items throws.
 */
package com.selvalor.android

import org.json.JSONObject

class HostManagerItemsContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}

/*
 * Orders JSON objects by comparing their created_at strings as text.
 */
package com.selvalor.android

import org.json.JSONObject

class CreatedAtComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.getString("created_at"), b.getString("created_at"))
}

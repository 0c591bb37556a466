/*
 * Gathers paged vehicle lists. Each addPage call parses one page, validates its cursor and item
 * IDs, stores vehicles not seen before, and returns the cursor for the next request, with null
 * meaning the last page. Seen cursors and IDs are remembered across calls, so one instance covers
 * one listing pass.
 */
package com.selvalor.android.core

import org.json.JSONObject

class VehiclePages {
    private val vehicles = mutableListOf<JSONObject>()
    private val seenIDs = mutableSetOf<String>()
    private val seenCursors = mutableSetOf<String>()
    private val uuid =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun addPage(raw: String): String? {
        val body = JSONObject(raw)
        require(body.has("next_cursor")) { "Vehicle page cursor is missing" }
        val cursor = when (val value = body.get("next_cursor")) {
            JSONObject.NULL -> null
            is String -> value.also {
                require(uuid.matches(it)) { "Vehicle page cursor is invalid" }
            }

            else -> throw IllegalArgumentException("Vehicle page cursor is invalid")
        }
        val itemsJSON = body.getJSONArray("items")
        val items = List(itemsJSON.length()) { index ->
            itemsJSON.getJSONObject(index).also { item ->
                require(uuid.matches(item.getString("id"))) { "Vehicle ID is invalid" }
            }
        }
        // All checks run before any set or list changes, so a rejected page leaves earlier state
        // intact.
        check(cursor == null || cursor !in seenCursors) {
            "Vehicles returned a repeated page cursor"
        }
        // A non-null cursor must be the ID of the last vehicle on this page.
        require(
            cursor == null ||
                    (items.isNotEmpty() && items.last().getString("id") == cursor),
        ) { "Vehicle page cursor does not advance" }
        cursor?.let { seenCursors.add(it) }
        items.forEach { item ->
            if (seenIDs.add(item.getString("id"))) {
                vehicles.add(item)
            }
        }
        return cursor
    }

    /**
     * Returns a new list, so callers can't alter the stored one.
     */
    fun items(): List<JSONObject> = vehicles.toList()
}

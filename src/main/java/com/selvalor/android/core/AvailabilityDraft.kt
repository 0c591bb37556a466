/*
 * Keeps a server availability document together with its editable weekly windows, leaving every
 * other field of the original JSON untouched. fromServer parses and checks the document,
 * withWeeklyWindows swaps the windows on a fresh copy, and toJson rebuilds the body with the
 * current windows after confirming that no two windows on the same weekday overlap.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject

class AvailabilityDraft private constructor(
    private val original: JSONObject,
    val weeklyWindows: List<WeeklyWindow>,
) {
    /**
     * The original JSON is copied, so separate drafts never share one mutable object.
     */
    fun withWeeklyWindows(windows: List<WeeklyWindow>): AvailabilityDraft =
        AvailabilityDraft(JSONObject(original.toString()), windows)

    fun toJson(): JSONObject {
        val body = JSONObject(original.toString())
        val encoded = JSONArray()
        weeklyWindows.forEach { encoded.put(it.toJson()) }
        // Spans are sorted by start and neighbours compared: 540–720 followed by 700–900 fails
        // because 700 < 720, while one starting exactly at 720 passes.
        weeklyWindows.groupBy { it.weekday }.forEach { (_, windows) ->
            windows.map { it.minuteSpan() }
                .sortedBy { it.first }
                .zipWithNext()
                .forEach { (previous, next) ->
                    require(next.first >= previous.second) {
                        "Availability windows on the same day cannot overlap."
                    }
                }
        }
        body.put("weekly_windows", encoded)
        return body
    }

    companion object {
        fun fromServer(raw: String): AvailabilityDraft {
            val body = JSONObject(raw)
            val weekly = body.getJSONArray("weekly_windows")
            // Fails if the server response lacks these arrays.
            body.getJSONArray("date_overrides")
            body.getJSONArray("blocked_intervals")
            val windows = buildList {
                for (index in 0 until weekly.length()) {
                    add(
                        WeeklyWindow(
                            weekday = weekly.getJSONObject(index).getInt("weekday"),
                            opensLocal = weekly.getJSONObject(index).getString("opens_local"),
                            closesLocal = weekly.getJSONObject(index).getString("closes_local"),
                        ).also(WeeklyWindow::minuteSpan),
                    )
                }
            }
            return AvailabilityDraft(body, windows)
        }
    }
}

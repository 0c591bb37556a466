/*
 * Reads the access schedule of a booking or quote: the weekly windows, in the spot's local time,
 * during which the driver may enter. validate runs WeeklyWindow's checks on every window and lines
 * turns them into one display line each.
 */
package com.selvalor.android.core

import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

object CalendarAccessPresentation {
    /**
     * Throws when weekly_windows is missing or any window is malformed, such as weekday 8 or
     * 22:00 to 02:00.
     */
    fun validate(schedule: JSONObject) {
        windows(schedule)
    }

    /**
     * Windows are ordered by weekday and opening time, e.g. "Monday 08:00–18:00".
     */
    fun lines(schedule: JSONObject): List<String> =
        windows(schedule)
            .sortedWith(compareBy({ it.weekday }, { it.minuteSpan().first }))
            .map {
                DayOfWeek.of(it.weekday).getDisplayName(TextStyle.FULL, Locale.US) +
                    " ${it.opensLocal}\u2013${it.closesLocal}"
            }

    private fun windows(schedule: JSONObject): List<WeeklyWindow> {
        val array = schedule.getJSONArray("weekly_windows")
        return List(array.length()) { index ->
            array.getJSONObject(index).let {
                WeeklyWindow(it.getInt("weekday"), it.getString("opens_local"), it.getString("closes_local"))
            }.also(WeeklyWindow::minuteSpan)
        }
    }
}

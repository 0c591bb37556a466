/*
 * Describes one weekday's opening window as HH:MM strings. toJson calls minuteSpan only to
 * validate before serializing, and minuteSpan turns the window into minutes from midnight.
 */
package com.selvalor.android.core

import java.time.LocalTime

import org.json.JSONObject

data class WeeklyWindow(
    val weekday: Int,
    val opensLocal: String,
    val closesLocal: String,
) {
    fun toJson(): JSONObject {
        minuteSpan()
        return JSONObject()
            .put("weekday", weekday)
            .put("opens_local", opensLocal)
            .put("closes_local", closesLocal)
    }

    internal fun minuteSpan(): Pair<Int, Int> {
        require(weekday in 1..7)
        require(opensLocal.matches(Regex("[0-9]{2}:[0-9]{2}")))
        require(closesLocal.matches(Regex("[0-9]{2}:[0-9]{2}")))
        val opens = LocalTime.parse(opensLocal)
        val opensMinutes = opens.hour * 60 + opens.minute
        // "24:00" is not a valid LocalTime, so end of day is handled separately.
        val closesMinutes = if (closesLocal == "24:00") {
            24 * 60
        } else {
            val closes = LocalTime.parse(closesLocal)
            // Closing times must fall on a quarter hour; the 24:00 branch gives 1440 and needs no
            // check.
            require(closes.minute % 15 == 0)
            closes.hour * 60 + closes.minute
        }
        // Opening must come before closing, so 09:00 to 17:30 gives 540 to 1050, while 22:00 to
        // 02:00 fails.
        require(opens.minute % 15 == 0 && opensMinutes < closesMinutes) {
            "Use positive quarter-hour windows; split overnight hours across two days."
        }
        return opensMinutes to closesMinutes
    }
}

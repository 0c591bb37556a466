/*
 * Holds a parking spot's length, width and optional overhead clearance as feet plus inches, and
 * converts it to and from a snake_case JSON object. Serializing runs the validity checks first.
 * Decoding reuses those checks by calling toJson on the new value, so both directions reject the
 * same bad data with IllegalArgumentException.
 */
package com.selvalor.android.core

import org.json.JSONException
import org.json.JSONObject

data class SpotDimensions(
    val lengthFt: Int,
    val lengthIn: Int,
    val widthFt: Int,
    val widthIn: Int,
    val overheadObstruction: Boolean,
    val clearanceFt: Int? = null,
    val clearanceIn: Int? = null,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Inch parts must stay within 0..11, so a value such as 5 ft 12 in is refused rather than
        // normalized to 6 ft.
        require(lengthFt >= 0 && widthFt >= 0 && lengthIn in 0..11 && widthIn in 0..11)
        // A zero measurement is rejected: 0 ft 0 in fails, while 0 ft 3 in passes.
        require(lengthFt > 0 || lengthIn > 0)
        require(widthFt > 0 || widthIn > 0)
        if (overheadObstruction) {
            require(clearanceFt != null && clearanceFt >= 0 && clearanceIn in 0..11)
            require(clearanceFt > 0 || clearanceIn!! > 0)
        } else {
            // Clearance is only valid alongside an obstruction, so supplying it without one fails.
            require(clearanceFt == null && clearanceIn == null)
        }
        return JSONObject()
            .put("length_ft", lengthFt)
            .put("length_in", lengthIn)
            .put("width_ft", widthFt)
            .put("width_in", widthIn)
            .put("overhead_obstruction", overheadObstruction)
            .also {
                if (overheadObstruction) {
                    it.put("clearance_ft", clearanceFt)
                     .put("clearance_in", clearanceIn)
                }
            }
    }

    companion object {
        /**
         * Missing or JSON-null clearance keys become null, and the trailing toJson call is made
         * only to validate.
         */
        @Throws(JSONException::class)
        fun fromJson(raw: JSONObject): SpotDimensions =
            SpotDimensions(
                raw.getInt("length_ft"),
                raw.getInt("length_in"),
                raw.getInt("width_ft"),
                raw.getInt("width_in"),
                raw.getBoolean("overhead_obstruction"),
                if (raw.has("clearance_ft") && !raw.isNull("clearance_ft"))
                    raw.getInt("clearance_ft")
                else
                    null,
                if (raw.has("clearance_in") && !raw.isNull("clearance_in"))
                    raw.getInt("clearance_in")
                else
                    null,
            ).also { it.toJson() }
    }
}

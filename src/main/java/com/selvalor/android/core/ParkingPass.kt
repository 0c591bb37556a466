/*
 * Holds a confirmed parking pass and builds one from a JSON string, throwing when the record
 * doesn't match the expected id, isn't confirmed, or has malformed fields.
 */
package com.selvalor.android.core

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

data class ParkingPass(
    val id: String,
    val address: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val zone: ZoneId,
    val photos: List<String>,
) {
    companion object {
        fun decode(raw: String, expectedId: String): ParkingPass {
            val root = JSONObject(raw)
            // The require calls throw IllegalArgumentException, while getString throws
            // JSONException when a key is missing.
            require(root.getString("id") == expectedId && root.getString("status") == "confirmed")
            val address = root.getString("address").trim()
            require(address.isNotEmpty())
            val start = Instant.parse(root.getString("starts_at"))
            val end = Instant.parse(root.getString("ends_at"))
            // Equal start and end times fail, so every decoded pass spans a positive duration.
            require(end.isAfter(start))
            val photoArray = root.getJSONArray("photo_urls")
            // Only the first 12 entries are considered; non-public references are dropped.
            val photos = buildList {
                // With 20 entries, only indexes 0 to 11 are examined; rejected ones leave fewer
                // than 12 photos instead of pulling in later entries.
                for (index in 0 until minOf(photoArray.length(), 12)) {
                    val photo = photoArray.optString(index).takeIf(::isPublicPhotoReference)
                    if (photo != null) add(photo)
                }
            }
            // The id stored is expectedId, equal to the JSON id after the check above; an unknown
            // time zone id makes ZoneId.of throw.
            return ParkingPass(expectedId, address, start, end, ZoneId.of(root.getString("time_zone")), photos)
        }
    }
}

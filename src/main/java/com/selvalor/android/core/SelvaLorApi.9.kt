/*
 * Wraps the service's HTTP endpoints under one origin. The two upload methods differ only in the
 * kind string they pass to uploadPhoto. Photo replacement and the parking pass go through the
 * shared authenticated helpers. listingPhoto does its own download with a bearer token, one
 * refresh-and-retry on 401 and a size cap.
 */
package com.selvalor.android.core

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SelvaLorApi(private val origin: String) {
    /**
     * Upper bound on a downloaded photo body, 8 * 1024 * 1024 = 8,388,608 bytes; reading past it
     * fails the download.
     */
    private val maxPhotoBytes = 8 * 1024 * 1024

    suspend fun uploadEvidence(data: ByteArray, mime: String, key: String): JSONObject =
        uploadPhoto(data, mime, key, "evidence")

    suspend fun uploadListingPhoto(data: ByteArray, mime: String, key: String): JSONObject =
        uploadPhoto(data, mime, key, "listing")

    /**
     * Sends the whole ordered id list as the spot's photo set; the spot id is URL-encoded so it
     * stays one path segment.
     */
    suspend fun replaceListingPhotos(spot: String, photos: List<String>) = authenticatedJson(
        "PUT",
        "/v1/host/spots/${Uri.encode(spot)}/photos",
        JSONObject().put("photo_ids", JSONArray(photos)),
    )

    private fun parkingPassPath(id: String) =
        "/v1/bookings/${Uri.encode(id)}/parking-pass"

    /**
     * The requested id is handed to decode along with the response.
     */
    internal suspend fun parkingPass(id: String): ParkingPass =
        ParkingPass.decode(
            authenticatedRequest("GET", "$origin${parkingPassPath(id)}"),
            id,
        )

    suspend fun listingPhoto(id: String): ByteArray {
        var bearer = requireToken()
        // A 401 on the first attempt refreshes the token and retries once.
        for (attempt in 0..1) {
            // Blocking connection work runs on the IO dispatcher and comes back as a status/body
            // pair.
            val (status, body) = withContext(Dispatchers.IO) {
                val connection = URL("$origin/v1/media/${Uri.encode(id)}")
                    .openConnection() as HttpURLConnection
                try {
                    connection.instanceFollowRedirects = false // The bearer token never follows a redirect.
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Authorization", "Bearer $bearer")
                    val status = connection.responseCode
                    val body = if (status == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8_192)
                            while (true) {
                                val length = input.read(buffer)
                                if (length < 0) break
                                // Checked before each write, so a body of exactly maxPhotoBytes
                                // passes while one byte more throws IllegalArgumentException.
                                require(output.size() + length <= maxPhotoBytes)
                                output.write(buffer, 0, length)
                            }
                            output.toByteArray()
                        }
                    } else {
                        // Non-200 bodies are never read; this empty array is never returned to the
                        // caller.
                        ByteArray(0)
                    }
                    status to body
                } finally {
                    connection.disconnect()
                }
            }
            when (status) {
                HttpURLConnection.HTTP_OK -> return body
                // requireToken gets the rejected token and the next pass uses its result; a 401 on
                // the second pass leaves the loop.
                HttpURLConnection.HTTP_UNAUTHORIZED -> if (attempt == 0) bearer = requireToken(bearer)
                else -> break
            }
        }
        // Reached for any status other than 200 or 401, or after a 401 on both passes.
        throw ApiRequestException(
            ApiError("photo_unavailable", "Photo could not be loaded. Refresh the listing.", null),
        )
    }
}

/*
 * Replacement for the app's backend (part of ApiServer, used by the tests and the local start):
 * photo uploads (PNG or JPEG, checked by type, content and size, owned by the uploader), the owner's
 * photo download, and the driver's support cases on their reservations with each case's updates.
 */
package com.selvalor.stub.api

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal class Media(val id: String, val ownerId: String, val purpose: String, val type: String, val bytes: ByteArray, val createdAt: Instant)

internal class SupportCase(
    val id: String, val userId: String, val bookingId: String, val kind: String, val description: String, val photoIds: List<String>, val createdAt: Instant,
) {
    var status = "open"
    val updates = ArrayList<JSONObject>()
}

private const val MAX_MEDIA_BYTES = 8 * 1024 * 1024
private val CASE_KINDS = setOf("no_access", "blocked_spot", "host_cancel", "other")

/** The media ids in [ids], each of which must be an upload of [owner] for [purpose]. */
internal fun ApiServer.ownMedia(ids: JSONArray?, owner: String, purpose: String, max: Int): List<String> {
    val list = ids?.strings() ?: invalid("photo_ids must be a list.")
    if (list.size > max || list.toSet().size != list.size) invalid("Use at most $max different photos.")
    list.forEach { id -> if (media[id]?.takeIf { it.ownerId == owner && it.purpose == purpose } == null) invalid("Photo $id is not one of your $purpose uploads.") }
    return list
}

private fun caseJson(case: SupportCase) = JSONObject()
    .put("id", case.id).put("booking_id", case.bookingId).put("kind", case.kind).put("status", case.status)
    .put("description", case.description).put("photo_ids", JSONArray(case.photoIds))
    .put("customer_update", case.updates.last().getString("message")).put("admin_response", JSONObject.NULL)
    .put("created_at", ts(case.createdAt)).put("updated_at", case.updates.last().getString("created_at"))

internal fun ApiServer.caseRoutes(): List<Route> = listOf(
    route("POST", "/v1/media") { c ->
        val purpose = c.query["purpose"]?.takeIf { it == "listing" || it == "evidence" } ?: invalid("purpose must be listing or evidence.")
        val type = c.contentType.orEmpty().substringBefore(';').trim().lowercase()
        val bytes = c.bytes
        if (bytes.isEmpty()) invalid("The photo is empty.")
        if (bytes.size > MAX_MEDIA_BYTES) fail(413, "media_too_large", "Photos can be at most 8 MiB.")
        val png = bytes.size > 8 && bytes.copyOf(8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        val jpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        if (!(type == "image/png" && png) && !(type == "image/jpeg" && jpeg)) fail(415, "unsupported_media", "Upload a PNG or JPEG photo.")
        val item = Media(newId(), c.me.id, purpose, type, bytes, c.now).also { media[it.id] = it }
        ok(JSONObject().put("id", item.id).put("status", "ready").put("purpose", purpose).put("content_type", type)
            .put("size_bytes", bytes.size).put("created_at", ts(c.now)), 201)
    },
    route("GET", "/v1/media/{id}") { c ->
        val item = media[c.param("id")]?.takeIf { it.ownerId == c.me.id } ?: notFound("This photo")
        Reply(200, item.bytes, item.type)
    },
    route("POST", "/v1/cases") { c ->
        val body = c.body
        val booking = bookings[body.text("booking_id", 100)]?.takeIf { it.driverId == c.me.id } ?: notFound("This reservation")
        val kind = body.text("kind", 40).also { if (it !in CASE_KINDS) invalid("kind must be no_access, blocked_spot, host_cancel or other.") }
        val description = body.text("description", 2000)
        val photos = ownMedia(body.optJSONArray("photo_ids") ?: JSONArray(), c.me.id, "evidence", 4)
        if (kind == "blocked_spot" && photos.isEmpty()) invalid("Add a photo of the blocked spot.")
        val case = SupportCase(newId(), c.me.id, booking.id, kind, description, photos, c.now)
        case.updates += JSONObject().put("id", newId()).put("created_at", ts(c.now)).put("status", "open")
            .put("message", "We received your request and will reply here.")
        cases[case.id] = case
        ok(caseJson(case), 201)
    },
    route("GET", "/v1/cases") { c ->
        ok(page(cases.values.filter { it.userId == c.me.id }.sortedByDescending { it.createdAt }, c.query["cursor"], 10, render = ::caseJson))
    },
    route("GET", "/v1/cases/{id}/updates") { c ->
        val case = cases[c.param("id")]?.takeIf { it.userId == c.me.id } ?: notFound("This case")
        ok(page(case.updates, c.query["cursor"], 20) { it })
    },
)

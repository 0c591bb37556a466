/*
 * Wraps the public offer and order endpoints. Each call places the id through Uri.encode, sends it
 * through the shared authenticated helpers and turns the reply into a model with
 * PublicHandoffDecoder. Reads pass authenticatedRequest a full address built from origin. Changes
 * pass authenticatedJson a bare path, a JSON body and the caller's idempotency key, and the reply
 * is turned back into text with toString before decoding.
 */
package com.selvalor.android.core

import android.net.Uri
import org.json.JSONObject

// This file is an excerpt of the SelvaLorApi class. It holds the public offer and public order
// endpoints: lookups, creation, withdrawal, claim, cancel and handoff confirmation.
// Members used here but declared elsewhere in the class:
//   suspend fun myPublicOffers(cursor: String?): PublicOfferPage
//   private fun cursorSuffix(cursor: String?): String
//   private suspend fun authenticatedRequest(method: String, address: String, payload: String?, idempotencyKey: String?): String
//   private suspend fun authenticatedJson(method: String, path: String, payload: JSONObject, idempotencyKey: String?): JSONObject
class SelvaLorApi(
    private val origin: String
) {
    /**
     * Walks the caller's own offer pages from the first one and returns as soon as an item's id
     * matches. It returns null once a page has no next cursor.
     */
    suspend fun findMyPublicOffer(id: String): PublicOffer? {
        var cursor: String? = null
        // Holds every cursor already followed, so a repeated cursor throws instead of looping
        // forever; pages A, B, A throw on the second A.
        val seenCursors = mutableSetOf<String>()
        do {
            val page = myPublicOffers(cursor)
            page.items.firstOrNull { it.id == id }?.let { return it }
            cursor = page.nextCursor
            if (cursor != null && !seenCursors.add(cursor)) {
                throw IllegalStateException("Repeated offer page cursor")
            }
        } while (cursor != null)
        return null
    }

    suspend fun publicOrders(cursor: String? = null): PublicOrderPage =
        PublicHandoffDecoder.decodeOrderPage(
            authenticatedRequest("GET", "$origin/v1/public-orders${cursorSuffix(cursor)}")
        )

    suspend fun publicOrder(id: String): PublicOrder =
        PublicHandoffDecoder.decodeOrder(
            authenticatedRequest("GET", "$origin/v1/public-orders/${Uri.encode(id)}")
        )

    /**
     * The body and idempotency key come prebuilt in the submission, so resending the same
     * submission reuses its key.
     */
    suspend fun createPublicOffer(submission: PendingPublicSubmission): PublicOffer =
        PublicHandoffDecoder.decodeOffer(
            authenticatedRequest("POST", "$origin/v1/public-offers", submission.body, submission.key)
        )

    /**
     * The returned offer is decoded from the server's reply, not built locally.
     */
    suspend fun withdrawPublicOffer(id: String, key: String): PublicOffer {
        val json = authenticatedJson(
            method = "PATCH",
            path = "/v1/public-offers/${Uri.encode(id)}",
            payload = JSONObject().put("status", "withdrawn"),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOffer(json.toString())
    }

    /**
     * Claim and cancel send an empty object; the action is carried by the path.
     */
    suspend fun claimPublicOffer(id: String, key: String): PublicOrder {
        val json = authenticatedJson(
            method = "POST",
            path = "/v1/public-offers/${Uri.encode(id)}/claim",
            payload = JSONObject(),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOrder(json.toString())
    }

    suspend fun cancelPublicOrder(id: String, key: String): PublicOrder {
        val json = authenticatedJson(
            method = "POST",
            path = "/v1/public-orders/${Uri.encode(id)}/cancel",
            payload = JSONObject(),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOrder(json.toString())
    }

    suspend fun confirmPublicHandoff(id: String, key: String): PublicOrder {
        val json = authenticatedJson(
            method = "POST",
            path = "/v1/public-orders/${Uri.encode(id)}/handoff",
            payload = JSONObject().put("confirmed", true),
            idempotencyKey = key
        )
        return PublicHandoffDecoder.decodeOrder(json.toString())
    }

}

/*
 * Turns raw JSON responses into offers, orders, pages and checkouts, and reports any malformed
 * input as one IllegalArgumentException. Each public method parses inside safe and passes objects
 * to private builders. offer and order share snapshot for the id, title, description and
 * coordinates. Small JSONObject extensions enforce field types, non-blank text, non-negative money
 * and coordinate bounds by throwing.
 */
package com.selvalor.android.core

import java.math.BigInteger
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object PublicHandoffDecoder {
  /**
   * One bad entry in items fails the whole page, and a missing or null next_cursor yields null.
   */
  fun decodeOfferPage(raw: String): PublicOfferPage =
    safe {
      val root = JSONObject(raw)
      PublicOfferPage(
        root.getJSONArray("items").objects().map(::offer),
        root.optionalText("next_cursor")
      )
    }

  fun decodeOrderPage(raw: String): PublicOrderPage =
    safe {
      val root = JSONObject(raw)
      PublicOrderPage(
        root.getJSONArray("items").objects().map(::order),
        root.optionalText("next_cursor")
      )
    }

  fun decodeOffer(raw: String): PublicOffer = safe { offer(JSONObject(raw)) }
  fun decodeOrder(raw: String): PublicOrder = safe { order(JSONObject(raw)) }

  fun decodeCheckout(raw: String, expectedOrderId: String): PublicCheckout =
    safe {
      val root = JSONObject(raw)
      val orderId = root.text("order_id")
      // The response must echo the requested order, so a blank expectedOrderId always fails.
      require(expectedOrderId.isNotBlank() && orderId == expectedOrderId)
      val checkoutUrl = root.optionalText("checkout_url")
      val clientSecret = root.optionalText("payment_intent_client_secret").orEmpty()
      val publishableKey = root.optionalText("publishable_key").orEmpty()
      // With a hosted URL, HostedCheckoutPolicy decides, told whether either credential arrived.
      // Without a URL, both are required, and any absent one has already become an empty string.
      if (checkoutUrl != null) {
        require(
          HostedCheckoutPolicy.accepts(
            checkoutUrl,
            clientSecret.isNotBlank() || publishableKey.isNotBlank()
          )
        )
      } else {
        require(clientSecret.isNotBlank() && publishableKey.isNotBlank())
      }
      PublicCheckout(orderId, clientSecret, publishableKey, checkoutUrl)
    }

  /**
   * Every failure, including overflow and number conversion errors, surfaces as the same exception
   * with the same message.
   */
  private inline fun <T> safe(block: () -> T): T =
    try {
      block()
    } catch (error: Exception) {
      throw IllegalArgumentException("Invalid public handoff response")
    }

  /**
   * Only a JSON string with non-whitespace content passes, so numbers and booleans fail.
   */
  private fun JSONObject.text(key: String): String {
    val value = get(key) as? String ?: error("Invalid field")
    require(value.isNotBlank())
    return value
  }

  /**
   * A missing key or JSON null gives null, but a blank string that is present still fails through
   * text.
   */
  private fun JSONObject.optionalText(key: String): String? =
    if (!has(key) || isNull(key)) null else text(key)

  // Like text, but blank values are allowed.
  private fun JSONObject.content(key: String): String =
    get(key) as? String ?: error("Invalid field")

  private fun JSONObject.time(key: String): Instant = Instant.parse(text(key))

  private fun JSONObject.optionalTime(key: String): Instant? =
    optionalText(key)?.let(Instant::parse)

  /**
   * Only integral JSON numbers count, so 12.5 fails. A BigInteger past Long range fails in toLong,
   * and negatives fail last, so 0 is the smallest accepted amount.
   */
  private fun JSONObject.money(key: String): Long {
    val raw = get(key)
    require(raw is Int || raw is Long || raw is BigInteger)
    return raw.toString().toLong().also { require(it >= 0) }
  }

  private fun JSONObject.optionalMoney(key: String): Long? =
    if (!has(key) || isNull(key)) null else money(key)

  /**
   * The type check rejects numeric strings that getDouble would convert. Bounds are 90.0 for lat
   * and 180.0 for lng, so lat 91 or lng -180.5 fails.
   */
  private fun JSONObject.coordinate(key: String, maximum: Double): Double {
    require(get(key) is Number)
    val value = getDouble(key)
    require(value.isFinite() && value in -maximum..maximum)
    return value
  }

  private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

  private fun snapshot(root: JSONObject): PublicOfferSnapshot =
    PublicOfferSnapshot(
      id = root.text("id"),
      title = root.text("title"),
      description = root.content("description"),
      latitude = root.coordinate("lat", 90.0),
      longitude = root.coordinate("lng", 180.0)
    )

  /**
   * walking_meters defaults to -1 when missing, so a missing value and any value outside
   * 0..100000, such as 150000, become null.
   */
  private fun offer(root: JSONObject): PublicOffer {
    val item = snapshot(root)
    return PublicOffer(
      item.id,
      item.title,
      item.description,
      item.latitude,
      item.longitude,
      root.money("price_minor"),
      root.text("currency"),
      root.text("status"),
      root.time("created_at"),
      root.time("updated_at"),
      root.optionalText("seller_id"),
      root.optionalText("seller_label"),
      root.optInt("walking_meters", -1).takeIf { it in 0..100_000 }
    )
  }

  /**
   * isNull also treats a missing customer_update as null. When present, it may be blank but must
   * be a string.
   */
  private fun case(root: JSONObject): PublicHandoffCase =
    PublicHandoffCase(
      root.text("id"), root.text("kind"), root.text("status"), root.content("description"),
      if (root.isNull("customer_update")) null else root.content("customer_update"),
      root.time("created_at")
    )

  private fun order(root: JSONObject): PublicOrder {
    val subtotal = root.money("subtotal_minor")
    val tax = root.money("tax_minor")
    val total = root.money("total_minor")
    // Subtotal 1000 plus tax 80 must equal a total of exactly 1080, and a sum past Long range
    // throws instead of wrapping.
    require(Math.addExact(subtotal, tax) == total)
    val snapshot = snapshot(root.getJSONObject("offer"))
    // The nested offer must match offer_id.
    require(snapshot.id == root.text("offer_id"))
    // Checking the type first keeps getBoolean from accepting the strings true and false.
    require(root.get("support_hold") is Boolean)
    // An absent or null value means false, and any other value must be a boolean.
    val handoffAllowed = if (!root.has("handoff_allowed") || root.isNull("handoff_allowed")) {
      false
    } else {
      require(root.get("handoff_allowed") is Boolean)
      root.getBoolean("handoff_allowed")
    }
    return PublicOrder(
      root.text("id"),
      snapshot.id,
      root.text("buyer_id"),
      root.text("seller_id"),
      snapshot,
      root.text("status"),
      subtotal,
      tax,
      total,
      root.text("currency"),
      root.optionalTime("handoff_confirmed_at"),
      root.optionalTime("paid_at"),
      root.time("created_at"),
      root.time("updated_at"),
      root.text("payment_status"),
      root.optionalTime("payout_eligible_at"),
      root.getJSONArray("cases").objects().map(::case),
      root.getBoolean("support_hold"),
      root.text("payout_status"),
      root.text("refund_status"),
      root.optionalMoney("commission_minor"),
      root.optionalMoney("processing_fee_minor"),
      root.optionalMoney("seller_payout_minor"),
      root.optionalText("payment_timing"),
      handoffAllowed
    )
  }
}

/*
 * The payment route for a public order: either a hosted checkout URL, or the in-app client secret
 * and publishable key, which are empty when the hosted route is used.
 */
package com.selvalor.android.core

data class PublicCheckout(
    val orderId: String,
    val paymentIntentClientSecret: String,
    val publishableKey: String,
    val checkoutUrl: String?,
)

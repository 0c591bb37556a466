/*
 * Requests a checkout for a public order, marks payment as open, then opens either the hosted
 * checkout URL or a Payment Sheet for the returned client secret. Two flags record which path is
 * active, and a failure while opening resets both before rethrowing.
 */
package com.selvalor.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PublicOrder
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet

suspend fun startCheckout(
    api: SelvaLorApi,
    order: PublicOrder,
    context: Context,
    paymentSheet: PaymentSheet,
    paymentOpenState: MutableState<Boolean>,
    hostedCheckoutActiveState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>
) {
    val key = publicHandoffScreenKey(
        api = api,
        context = context,
        action = "checkout",
        id = order.id
    )

    // If this throws, neither flag has been set yet.
    val checkout = api.publicCheckout(
        id = order.id,
        key = key
    )

    // Set before the try so that the catch undoes it on every failure below.
    paymentOpenState.value = true

    try {
        // Prefer the Stripe-hosted page and fall back to Payment Sheet.
        if (checkout.checkoutUrl == null) {
            hostedCheckoutActiveState.value = false

            // Stripe needs the publishable key configured before the sheet is presented.
            PaymentConfiguration.init(
                context,
                checkout.publishableKey
            )

            paymentSheet.presentWithPaymentIntent(
                checkout.paymentIntentClientSecret,
                PaymentSheet.Configuration("SelvaLor")
            )
        } else {
            hostedCheckoutActiveState.value = true

            openHostedCheckout(
                context,
                checkout.checkoutUrl
            )

            // Only the hosted path sets a message here.
            messageState.value = UiFeedback.info(
                text = "Complete payment in Stripe, then return here to check this reservation."
            )
        }
    } catch (error: Exception) {
        hostedCheckoutActiveState.value = false

        // Releases checkout if the payment provider cannot be opened.
        paymentOpenState.value = false
        // The caller still receives the original error.
        throw error
    }
}

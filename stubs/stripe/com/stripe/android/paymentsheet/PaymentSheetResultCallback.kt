/*
 * Stand-in for Stripe's PaymentSheetResultCallback (com.stripe:paymentsheet is not a dependency of
 * this build): receives the outcome of a presented payment sheet.
 */
package com.stripe.android.paymentsheet

fun interface PaymentSheetResultCallback {
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult)
}

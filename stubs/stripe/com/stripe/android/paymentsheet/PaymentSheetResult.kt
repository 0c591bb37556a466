/*
 * Stand-in for Stripe's PaymentSheetResult (com.stripe:paymentsheet is not a dependency of this
 * build): the three outcomes a presented payment sheet reports.
 */
package com.stripe.android.paymentsheet

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}

/*
 * Stand-in for Stripe's PaymentSheet (com.stripe:paymentsheet is not a dependency of this build).
 * It takes no payment: presenting checks the PaymentIntent client secret and that
 * PaymentConfiguration.init ran, then answers through the result callback on the main thread, as
 * the real sheet does after it closes. A bad secret or a missing configuration answers Failed;
 * otherwise the answer is Canceled (unpaid). Only test code sets answerForTests to make the sheet
 * answer Completed.
 */
package com.stripe.android.paymentsheet

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.stripe.android.PaymentConfiguration

class PaymentSheet private constructor(private val callback: PaymentSheetResultCallback) {

    class Builder(private val resultCallback: PaymentSheetResultCallback) {
        /** One sheet per composition; it always answers through the newest callback. */
        @Composable
        fun build(): PaymentSheet {
            val current = rememberUpdatedState(resultCallback)
            return remember { PaymentSheet { current.value.onPaymentSheetResult(it) } }
        }
    }

    class Configuration(val merchantDisplayName: String)

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration? = null) {
        val result = when {
            !clientSecretPattern.matches(paymentIntentClientSecret) ->
                PaymentSheetResult.Failed(IllegalArgumentException("Invalid PaymentIntent client secret"))
            PaymentConfiguration.instance == null ->
                PaymentSheetResult.Failed(IllegalStateException("PaymentConfiguration was not initialized"))
            else -> answerForTests ?: PaymentSheetResult.Canceled
        }
        Handler(Looper.getMainLooper()).post { callback.onPaymentSheetResult(result) }
    }

    companion object {
        private val clientSecretPattern = Regex("pi_[A-Za-z0-9]+_secret_[A-Za-z0-9]+")

        /** Set by tests only: the answer a valid presentation gives instead of Canceled. */
        @VisibleForTesting
        @Volatile
        var answerForTests: PaymentSheetResult? = null
    }
}

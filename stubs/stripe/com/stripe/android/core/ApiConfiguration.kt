/*
 * Stand-in for Stripe's ApiConfiguration (the Stripe SDK is not a dependency of this build): the
 * publishable key and optional connected account id that Stripe's injection modules hand around.
 */
package com.stripe.android.core

object ApiConfiguration {
    data class State(val publishableKey: String, val stripeAccountId: String?)
}

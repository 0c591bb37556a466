/*
 * Stand-in for Stripe's DefaultErrorReporterModule (the Stripe SDK is not a dependency of this
 * build), with only the companion provider that its Dagger factory calls.
 */
package com.stripe.android.payments.core.analytics

import com.stripe.android.core.ApiConfiguration

interface DefaultErrorReporterModule {
    companion object {
        fun providePublishableKeyProvider(apiConfiguration: () -> ApiConfiguration.State): () -> String =
            { apiConfiguration().publishableKey }
    }
}

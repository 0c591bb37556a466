/*
 * Stand-in for Stripe's PollingViewModelModule (the Stripe SDK is not a dependency of this build),
 * with only the companion provider that its Dagger factory calls.
 */
package com.stripe.android.paymentsheet.paymentdatacollection.polling.di

import com.stripe.android.core.networking.ApiRequest

interface PollingViewModelModule {
    companion object {
        fun providePublishableKeyProvider(requestOptions: ApiRequest.Options): () -> String =
            { requestOptions.apiKey }
    }
}

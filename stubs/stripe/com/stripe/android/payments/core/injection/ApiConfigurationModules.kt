/*
 * Stand-ins for Stripe's ApiConfiguration injection modules (the Stripe SDK is not a dependency of
 * this build), with the provider methods that the Dagger factories under src/main/java/com/stripe
 * call. Providers passed unresolved are read only when the returned function runs.
 */
package com.stripe.android.payments.core.injection

import com.stripe.android.PaymentConfiguration
import com.stripe.android.core.ApiConfiguration
import javax.inject.Provider

class ApiConfigurationToNamedModule {
    fun providePublishableKeyProvider(apiConfiguration: Provider<ApiConfiguration.State>): () -> String =
        { apiConfiguration.get().publishableKey }

    fun provideStripeAccountIdProvider(apiConfiguration: Provider<ApiConfiguration.State>): () -> String? =
        { apiConfiguration.get().stripeAccountId }
}

class ApiConfigurationFromPaymentConfigurationModule {
    fun provideApiConfiguration(paymentConfiguration: Provider<PaymentConfiguration>): ApiConfiguration.State =
        paymentConfiguration.get().let { ApiConfiguration.State(it.publishableKey, it.stripeAccountId) }
}

class ApiConfigurationFromNamedModule {
    fun provideApiConfiguration(publishableKeyProvider: () -> String, stripeAccountIdProvider: () -> String?): ApiConfiguration.State =
        ApiConfiguration.State(publishableKeyProvider(), stripeAccountIdProvider())
}

class ApiConfigurationFromPublishableKeyModule {
    fun provideApiConfiguration(publishableKeyProvider: () -> String): ApiConfiguration.State =
        ApiConfiguration.State(publishableKeyProvider(), null)
}

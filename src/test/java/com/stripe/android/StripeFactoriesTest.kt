/*
 * Each of the seven Dagger factories under src/main/java/com/stripe hands back what its module
 * computes from the providers it was created with.
 */
package com.stripe.android

import com.stripe.android.core.ApiConfiguration
import com.stripe.android.core.networking.ApiRequest
import com.stripe.android.payments.core.analytics.DefaultErrorReporterModule_Companion_ProvidePublishableKeyProviderFactory
import com.stripe.android.payments.core.injection.ApiConfigurationFromNamedModule
import com.stripe.android.payments.core.injection.ApiConfigurationFromNamedModule_ProvideApiConfigurationFactory
import com.stripe.android.payments.core.injection.ApiConfigurationFromPaymentConfigurationModule
import com.stripe.android.payments.core.injection.ApiConfigurationFromPaymentConfigurationModule_ProvideApiConfigurationFactory
import com.stripe.android.payments.core.injection.ApiConfigurationFromPublishableKeyModule
import com.stripe.android.payments.core.injection.ApiConfigurationFromPublishableKeyModule_ProvideApiConfigurationFactory
import com.stripe.android.payments.core.injection.ApiConfigurationToNamedModule
import com.stripe.android.payments.core.injection.ApiConfigurationToNamedModule_ProvidePublishableKeyProviderFactory
import com.stripe.android.payments.core.injection.ApiConfigurationToNamedModule_ProvideStripeAccountIdProviderFactory
import com.stripe.android.paymentsheet.paymentdatacollection.polling.di.PollingViewModelModule_Companion_ProvidePublishableKeyProviderFactory
import dagger.internal.Provider
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Builds each Dagger factory from plain lambda providers and compares its get() result with the
 * value its module should compute. Provider here is dagger.internal.Provider, whose single get()
 * method each lambda supplies.
 */
class StripeFactoriesTest {
    /**
     * The expected configuration, holding the same publishable key and account id that the
     * providers below return.
     */
    private val state = ApiConfiguration.State("pk_test_1", "acct_1")

    @Test
    fun factoriesReturnWhatTheirModulesCompute() {
        // These providers return functions rather than strings, matching the factories that take
        // the key and the account as lambdas.
        val key = Provider<Function0<String>> { { "pk_test_1" } }
        val account = Provider<Function0<String>> { { "acct_1" } }
        assertEquals(state, ApiConfigurationFromNamedModule_ProvideApiConfigurationFactory.create(ApiConfigurationFromNamedModule(), key, account).get())
        // Given only a key provider, the factory builds a State whose account id is null.
        assertEquals(
            ApiConfiguration.State("pk_test_1", null),
            ApiConfigurationFromPublishableKeyModule_ProvideApiConfigurationFactory.create(ApiConfigurationFromPublishableKeyModule(), key).get(),
        )
        // A PaymentConfiguration holding the same key and account yields a State equal to the
        // expected one.
        assertEquals(
            state,
            ApiConfigurationFromPaymentConfigurationModule_ProvideApiConfigurationFactory
                .create(ApiConfigurationFromPaymentConfigurationModule(), Provider { PaymentConfiguration("pk_test_1", "acct_1") }).get(),
        )
        val named = ApiConfigurationToNamedModule()
        // The reverse direction: the named module splits a State back into a key lambda and an
        // account lambda, which are invoked to compare.
        assertEquals("pk_test_1", ApiConfigurationToNamedModule_ProvidePublishableKeyProviderFactory.create(named, Provider { state }).get().invoke())
        assertEquals("acct_1", ApiConfigurationToNamedModule_ProvideStripeAccountIdProviderFactory.create(named, Provider { state }).get().invoke())
        // This factory takes a provider of a function that returns a State, and reads the key from
        // that State.
        assertEquals("pk_test_1", DefaultErrorReporterModule_Companion_ProvidePublishableKeyProviderFactory.create(Provider { { state } }).get().invoke())
        // The polling module reads the key from ApiRequest.Options. It is given a different key,
        // so the result cannot have come from state.
        assertEquals(
            "pk_live_2",
            PollingViewModelModule_Companion_ProvidePublishableKeyProviderFactory.create(Provider { ApiRequest.Options("pk_live_2") }).get().invoke(),
        )
    }
}

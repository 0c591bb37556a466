/*
 * Builds an ApiConfiguration.State by giving an ApiConfigurationFromPaymentConfigurationModule
 * instance a provider of PaymentConfiguration. Unlike the publishable-key and named-module
 * factories, get() passes the provider itself rather than its value. PaymentConfiguration is
 * therefore resolved only if and when the module asks for it.
 */
package com.stripe.android.payments.core.injection;

import com.stripe.android.PaymentConfiguration;
import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ApiConfigurationFromPaymentConfigurationModule_ProvideApiConfigurationFactory implements Factory<ApiConfiguration.State> {
  private final ApiConfigurationFromPaymentConfigurationModule module;

  private final Provider<PaymentConfiguration> paymentConfigurationProvider;

  private ApiConfigurationFromPaymentConfigurationModule_ProvideApiConfigurationFactory(
      ApiConfigurationFromPaymentConfigurationModule module,
      Provider<PaymentConfiguration> paymentConfigurationProvider) {
    this.module = module;
    this.paymentConfigurationProvider = paymentConfigurationProvider;
  }

  @Override
  public ApiConfiguration.State get() {
    // The dagger.internal.Provider field is accepted where a javax.inject.Provider is expected
    // because the former extends the latter. The module decides when, and how often, to call get()
    // on it.
    return provideApiConfiguration(module, paymentConfigurationProvider);
  }

  public static ApiConfigurationFromPaymentConfigurationModule_ProvideApiConfigurationFactory create(
      ApiConfigurationFromPaymentConfigurationModule module,
      Provider<PaymentConfiguration> paymentConfigurationProvider) {
    return new ApiConfigurationFromPaymentConfigurationModule_ProvideApiConfigurationFactory(module, paymentConfigurationProvider);
  }

  public static ApiConfiguration.State provideApiConfiguration(
      ApiConfigurationFromPaymentConfigurationModule instance,
      javax.inject.Provider<PaymentConfiguration> paymentConfiguration) {
    // A null from the module turns into a NullPointerException here instead of reaching the
    // caller.
    return Preconditions.checkNotNullFromProvides(instance.provideApiConfiguration(paymentConfiguration));
  }
}

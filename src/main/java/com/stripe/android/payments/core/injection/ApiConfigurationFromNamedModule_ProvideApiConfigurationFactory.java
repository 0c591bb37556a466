/*
 * Builds an ApiConfiguration.State through an ApiConfigurationFromNamedModule instance from two
 * string functions: one for the publishable key and one for the account id. get() pulls both
 * functions from their providers, in that order. It then passes them with the module to the static
 * provideApiConfiguration. The whole call is repeated on every get(), and this factory holds no
 * result between calls.
 */
package com.stripe.android.payments.core.injection;

import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class ApiConfigurationFromNamedModule_ProvideApiConfigurationFactory implements Factory<ApiConfiguration.State> {
  private final ApiConfigurationFromNamedModule module;

  private final Provider<Function0<String>> publishableKeyProvider;

  private final Provider<Function0<String>> stripeAccountIdProvider;

  private ApiConfigurationFromNamedModule_ProvideApiConfigurationFactory(
      ApiConfigurationFromNamedModule module,
      Provider<Function0<String>> publishableKeyProvider,
      Provider<Function0<String>> stripeAccountIdProvider) {
    this.module = module;
    this.publishableKeyProvider = publishableKeyProvider;
    this.stripeAccountIdProvider = stripeAccountIdProvider;
  }

  @Override
  public ApiConfiguration.State get() {
    // Both providers are consulted on each call, so this factory never keeps the functions between
    // calls.
    return provideApiConfiguration(module, publishableKeyProvider.get(), stripeAccountIdProvider.get());
  }

  public static ApiConfigurationFromNamedModule_ProvideApiConfigurationFactory create(
      ApiConfigurationFromNamedModule module, Provider<Function0<String>> publishableKeyProvider,
      Provider<Function0<String>> stripeAccountIdProvider) {
    return new ApiConfigurationFromNamedModule_ProvideApiConfigurationFactory(module, publishableKeyProvider, stripeAccountIdProvider);
  }

  public static ApiConfiguration.State provideApiConfiguration(
      ApiConfigurationFromNamedModule instance, Function0<String> publishableKeyProvider,
      Function0<String> stripeAccountIdProvider) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null, so
    // callers never receive a null state from here.
    return Preconditions.checkNotNullFromProvides(instance.provideApiConfiguration(publishableKeyProvider, stripeAccountIdProvider));
  }
}

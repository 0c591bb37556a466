/*
 * Supplies the account-id Function0<String> and mirrors the publishable-key factory above. Both
 * take the same ApiConfiguration.State provider and hand it, unresolved, to a method on
 * ApiConfigurationToNamedModule. Since only the provider crosses over, the state is fetched
 * whenever the module decides, not when get() runs.
 */
package com.stripe.android.payments.core.injection;

import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class ApiConfigurationToNamedModule_ProvideStripeAccountIdProviderFactory implements Factory<Function0<String>> {
  private final ApiConfigurationToNamedModule module;

  private final Provider<ApiConfiguration.State> apiConfigurationProvider;

  private ApiConfigurationToNamedModule_ProvideStripeAccountIdProviderFactory(
      ApiConfigurationToNamedModule module,
      Provider<ApiConfiguration.State> apiConfigurationProvider) {
    this.module = module;
    this.apiConfigurationProvider = apiConfigurationProvider;
  }

  @Override
  public Function0<String> get() {
    // The provider object is passed rather than its value, so this get() performs no lookup of
    // ApiConfiguration.State.
    return provideStripeAccountIdProvider(module, apiConfigurationProvider);
  }

  public static ApiConfigurationToNamedModule_ProvideStripeAccountIdProviderFactory create(
      ApiConfigurationToNamedModule module,
      Provider<ApiConfiguration.State> apiConfigurationProvider) {
    return new ApiConfigurationToNamedModule_ProvideStripeAccountIdProviderFactory(module, apiConfigurationProvider);
  }

  public static Function0<String> provideStripeAccountIdProvider(
      ApiConfigurationToNamedModule instance,
      javax.inject.Provider<ApiConfiguration.State> apiConfigurationProvider) {
    return Preconditions.checkNotNullFromProvides(instance.provideStripeAccountIdProvider(apiConfigurationProvider));
  }
}
